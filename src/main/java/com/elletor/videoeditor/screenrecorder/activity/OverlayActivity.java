/*
 * Runs one screen-recording step per launch, chosen by the intent action: opening the main screen,
 * starting a recording, showing the tools dialog, or showing the finished-recording dialog; a
 * blank or unknown action finishes the activity. Starting a recording launches
 * MediaRecorderService in the foreground, then checks permissions, then asks the system for
 * capture consent. On consent a countdown runs, either in a system overlay window or in this
 * activity's dimmed window, and the consent result is then handed to MediaRecorderService before
 * the activity finishes. The tools dialog and other screens keep the camera and screenshot
 * switches in step through EventBus EncodeOptions events. The static recording flag blocks the
 * back key and a second start while a countdown is running.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.core.app.ActivityCompat;
import androidx.appsupport.mediapicker.glide.GlideApp;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingCameraService;
import com.elletor.videoeditor.screenrecorder.services.FloatingRecorderService;
import com.elletor.videoeditor.screenrecorder.services.FloatingScreenshotService;
import com.elletor.videoeditor.screenrecorder.services.FloatingTextLogoService;
import com.elletor.videoeditor.screenrecorder.services.MediaRecorderService;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AdPlacement;
import unnamed.EventBusUtils;
import unnamed.FileNames;
import unnamed.MediaScanUtils;
import unnamed.NetworkUtils;
import unnamed.OverlayPermission;
import unnamed.PermissionUtils;
import unnamed.ScreenRecordHelper;
import unnamed.RecordPrefs;
import unnamed.StringUtils;
import unnamed.ToastHelper;
import unnamed.EncodeOptions;
import unnamed.UriUtils;

public class OverlayActivity extends PermissionActivity {
    /**
     * Shared by every instance: set true when consent is granted with a positive countdown, and
     * cleared when the delayed start runs or the activity is destroyed.
     */
    private static boolean recording;

    /**
     * One array serves the hasPermissions and checkPermissions tests in requestScreenCapture and
     * resetInvalidMode, and the runtime request sent from the microphone dialog.
     */
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}; //录屏所需的权限

    /**
     * onActivityResult reacts only to this code, the one used for every capture-consent request.
     */
    private final int screenCaptureRequestCode = 2002;

    /**
     * Both switches exist only after showToolsDialog has run; onBroadcastEvent reaches them inside
     * a try, so an event that arrives before that is dropped.
     */
    private CompoundButton cameraSwitch;
    private CompoundButton screenshotSwitch;
    /**
     * Starts as the text view in this activity's own layout; showCountdownOverlay points it at the
     * overlay's copy, so the repeat listeners always update whichever view is on screen.
     */
    private TextView countdownText;
    /**
     * Set while the tools dialog is alive, dismissed when capture consent is granted, and nulled
     * by onToolsDismissed.
     */
    private WeakAlertDialog toolsDialog;
    private WindowManager windowManager;
    private MediaProjectionManager projectionManager;

    /**
     * Read from the completion intent; when true, showCompleteDialog loads no ad.
     */
    private boolean screenState;
    /**
     * Read once in onCreate and decremented by each countdown repeat, so it ends at 1 after a
     * countdown has run.
     */
    private int countdownSeconds;
    private String action;
    /**
     * Set only by onNewIntent for a later action that differs from action; clearAction and
     * onNewIntent both test whether either field is blank.
     */
    private String pendingAction;
    private String filePath;

    public static boolean isRecording() {
        return recording;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A blank action finishes the activity before any layout is set, so none of the flows
        // runs.
        action = intent != null ? intent.getAction() : null;
        if (StringUtils.isBlank(action)) {
            finish();
            return;
        }

        // This layout holds the countdown text that runCountdownAnimation scales when no overlay
        // window can be used.
        setContentView(R.layout.layout_countdown_view);
        countdownText = findViewById(R.id.text_countdown);
        countdownSeconds = RecordPrefs.getCountdownSeconds(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // onCreate looks the window manager up before handling the action, because the consent
        // result may later need it for the overlay.
        handleIntentAction(intent, action);
    }

    @Override
    protected void onResume() {
        // Registration happens on every resume, while unregistration happens only in onDestroy, so
        // the subscriber keeps receiving events while paused.
        EventBusUtils.registerIfNeeded(this);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is handled only while one of the two actions is blank. Example: created
        // with START_RECORDER, a following SHOW_DIALOG_TOOLS passes because pendingAction is null
        // and then sets it; a third intent is ignored until clearAction nulls action.
        if (StringUtils.isBlank(action) || StringUtils.isBlank(pendingAction)) {
            final String newAction = intent != null ? intent.getAction() : null;
            if (StringUtils.isBlank(newAction)) {
                finish();
                return;
            }
            //不相同时更新新的action
            if (!StringUtils.isEqual(action, newAction)) {
                pendingAction = newAction;
                handleIntentAction(intent, newAction);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Proceeds only for the consent request code, and only while NetworkUtils.isUnavailable
        // returns false.
        if (requestCode == screenCaptureRequestCode && !NetworkUtils.isUnavailable(this)) {
            if (resultCode == Activity.RESULT_CANCELED) {
                //拒绝屏幕录制授权
                ToastHelper.showToast(this, R.string.toast_screen_recording_permission_denied);
                clearAction();
            } else if (resultCode == Activity.RESULT_OK) {
                // The tools dialog is closed before the countdown so it is not captured or left
                // over the screen.
                WeakAlertDialog.dismiss(toolsDialog);

                //开始录屏倒数
                recording = countdownSeconds > 0;
                if (recording) {
                    // The overlay needs a window manager, overlay permission and MainActivity not
                    // showing; otherwise the countdown plays in this activity's own dimmed window.
                    if (windowManager != null && !MainActivity.isShowing()
                            && OverlayPermission.canDrawOverlays(this)) {
                        showCountdownOverlay(resultCode, data);
                    } else {
                        runCountdownAnimation(resultCode, data);
                    }
                } else {
                    startRecording(resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a countdown runs, so the activity cannot be closed between
        // consent and the start.
        if (!recording) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        action = null;
        pendingAction = null;
        // Clearing the static flag here keeps a countdown that was destroyed from blocking every
        // later START_RECORDER.
        recording = false;
        EventBusUtils.unregister(this);
        // releaseResources is skipped while MainActivity is showing.
        if (!MainActivity.isShowing()) {
            releaseResources();
        }
        super.onDestroy();
    }

    @Override
    protected void onPermissionDenied(int requestCode) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When onPermissionResult reports success, the same request code goes on to capture
        // consent. Otherwise a 6003 denial finishes the activity, while a 6004 denial, the code
        // the microphone dialog requests with, still goes on to consent.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!NetworkUtils.isUnavailable(this)) {
            if (PermissionUtils.onPermissionResult(this, permissions, grantResults)) {
                requestScreenCapture(requestCode);
            } else {
                if (requestCode == 6003) {
                    finish();
                } else if (requestCode == 6004) {
                    requestScreenCapture(requestCode);
                }
            }
        }
    }

    /**
     * Quality 1 carries the camera switch state and quality 2 the screenshot switch state, both in
     * isLoop. Toggling fires the change listener, which posts the same state again; the second
     * event then matches the switch and stops the loop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onBroadcastEvent(EncodeOptions event) {
        if (event != null && !NetworkUtils.isUnavailable(this)) {
            try {
                switch (event.getQuality()) {
                    case 1: //摄像头
                        final boolean checked = event.isLoop();
                        if (checked != cameraSwitch.isChecked()) {
                            cameraSwitch.toggle();
                        }
                        break;
                    case 2: //快捷截图
                        final boolean checkedS = event.isLoop();
                        if (checkedS != screenshotSwitch.isChecked()) {
                            screenshotSwitch.toggle();
                        }
                        break;
                }
            } catch (Throwable th) {
                //更新摄像头、快捷截图开关状态异常
            }
        }
    }

    /**
     * 处理不同的 Action
     */
    private void handleIntentAction(Intent intent, String action) {
        // The projection manager is fetched lazily and reused by requestScreenCapture.
        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        switch (action) {
            case "com.elletor.videoeditor.screenrecorder.TAB_VIDEO": //打开视频标签
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
                break;
            case "com.elletor.videoeditor.screenrecorder.START_RECORDER": //开始录屏
                //检查不是正在录屏，是否已初始化服务
                if (isRecording() || (MediaRecorderService.isRecording()
                        && ServiceHelper.isServiceRunning(this, MediaRecorderService.class))) {
                    ToastHelper.showToast(this, R.string.toast_recording);
                    finish();
                } else {
                    // The foreground service is launched before any permission or consent step, so
                    // it is already running when startRecording hands it the result.
                    MediaRecorderService.launchForeground(this);
                    if (PermissionUtils.hasPermissions(this, getStoragePermissions())) {
                        requestScreenCapture(6003); //请求录屏权限
                    } else {
                        //请求权限
                        showPermissionDialog(new PermissionActivity.PermissionCallback() {
                            @Override
                            protected void onDismissed(DialogInterface dialog) {
                                // The action is cleared only when permissions are still missing
                                // and the callback's canceled flag is set.
                                if (!PermissionUtils.hasPermissions(OverlayActivity.this, getStoragePermissions()) && this.canceled) {
                                    clearAction();
                                }
                            }
                        });
                    }
                }
                break;
            case "com.elletor.videoeditor.screenrecorder.SHOW_DIALOG_TOOLS": //显示工具对话框
                showToolsDialog();
                break;
            case "com.elletor.videoeditor.screenrecorder.COMPLETED_RECORDER": //录屏完成
                // A path that is blank or names a missing file finishes the activity, but the
                // floating recorder block below still runs.
                filePath = intent.getStringExtra("extra_data_result");
                screenState = intent.getBooleanExtra("extra_screen_state", false);
                if (StringUtils.isBlank(filePath) || !new File(filePath).exists()) {
                    //录屏文件不存在
                    finish();
                } else {
                    //显示录屏完成各功能
                    FloatingTextLogoService.setTextAndLogoShown(this, false);
                    ScreenRecordHelper.onCompleted(this);
                    scanAndNotify();
                    showCompleteDialog();
                }
                //重新打开悬浮菜单
                if (RecordPrefs.isFloatingRecorder(this) && RecordPrefs.isHideWhenRecord(this)) {
                    FloatingRecorderService.setShown(this, true);
                }
                break;
            default:
                finish();
        }
    }

    private void startRecording(final int resultCode, final Intent data) {
        // The start is posted 200 ms later, and the activity finishes only after the result has
        // been handed to the service.
        runDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first so the back key and new starts work again once the countdown is
                // over.
                recording = false;
                //关闭悬浮录屏按钮
                if (RecordPrefs.isFloatingRecorder(OverlayActivity.this)
                        && RecordPrefs.isHideWhenRecord(OverlayActivity.this)) {
                    FloatingRecorderService.setShown(OverlayActivity.this, false);
                }
                //开启悬浮水印图标
                FloatingTextLogoService.setTextAndLogoShown(OverlayActivity.this, true);
                //开始录屏
                MediaRecorderService.startRecording(OverlayActivity.this, data, resultCode);
                finish();
            }
        }, 200L);
    }

    /**
     * 动画倒数
     */
    private void runCountdownAnimation(final int resultCode, final Intent data) {
        // Dims what lies behind this activity's window to 0.2 while it shows the countdown.
        applyDimWindow();
        countdownText.setText(String.valueOf(countdownSeconds));
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                countdownText,
                PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f)
        );
        objectAnimator.setDuration(1000);
        // Each pass takes 1000 ms and runs seconds times in all. Example with 3: the text starts
        // at "3", the two repeats show "2" and "1", and recording starts after about 3 s.
        objectAnimator.setRepeatCount(countdownSeconds - 1);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startRecording(resultCode, data);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // The greater-than-zero guard keeps "0" from appearing before onAnimationEnd
                // fires.
                if (--countdownSeconds > 0) {
                    try {
                        countdownText.setText(String.valueOf(countdownSeconds));
                    } catch (Throwable th) {
                    }
                }
            }
        });
        objectAnimator.start();
    }

    private void applyDimWindow() {
        final Window window = getWindow();
        if (window == null) {
            return;
        }
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.2f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }

    /**
     * 浮动阴影窗口倒数
     */
    private void showCountdownOverlay(final int resultCode, final Intent data) {
        try {
            // The same layout is inflated a second time for the overlay; countdownText is switched
            // to this copy.
            final View view = getLayoutInflater().inflate(R.layout.layout_countdown_view, null);
            // Integer.MIN_VALUE as an ARGB colour is 0x80000000, a half-transparent black.
            view.setBackgroundColor(Integer.MIN_VALUE);
            countdownText = view.findViewById(R.id.text_countdown);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // TYPE_APPLICATION_OVERLAY is required from Android O; older versions use TYPE_PHONE.
            params.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_PHONE
                    : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // Not touchable and not focusable, so input passes through the countdown to the apps
            // underneath.
            params.flags =
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.gravity = Gravity.CENTER;
            params.format = PixelFormat.TRANSPARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.addView(view, params);
            countdownText.setText(String.valueOf(countdownSeconds));

            final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    countdownText,
                    PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f)
            );
            objectAnimator.setDuration(1000);
            objectAnimator.setRepeatCount(countdownSeconds - 1);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // Removal failure is ignored so recording still starts.
                        windowManager.removeView(view);
                    } catch (Throwable th) {
                    }
                    startRecording(resultCode, data);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (--countdownSeconds > 0) {
                        try {
                            countdownText.setText(String.valueOf(countdownSeconds));
                        } catch (Throwable th) {
                        }
                    }
                }
            });
            objectAnimator.start();
        } catch (Throwable th) {
            //出错时直接开始录屏
            startRecording(resultCode, data);
        }
    }

    /**
     * 录屏完成
     */
    private void showCompleteDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_layout_complete_view, null);
        view.findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
        final ImageView coverView = view.findViewById(R.id.img_cover);
        // DiskCacheStrategy.NONE keeps the cover from being written to Glide's disk cache, so the
        // image is read from the current file each time.
        GlideApp.with(getApplicationContext()).asBitmap().load(filePath).diskCacheStrategy(DiskCacheStrategy.NONE).into(coverView);
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every dismissal, whether from close or from a successful delete,
                        // finishes the activity.
                        finish();
                    }
                })
                .create();
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close is handled before the existence check, so the dialog can still be closed
                // after the file is gone.
                if (v.getId() == R.id.img_close) {
                    dismissDialog();
                    return;
                }
                // A missing file shows a toast and skips the action; an exception during the check
                // falls through to the action.
                try {
                    if (!FileNames.exists(new File(filePath))) {
                        //指定文件不存在
                        ToastHelper.showToast(OverlayActivity.this, R.string.toast_deleted_file);
                        return;
                    }
                } catch (Throwable th) {
                }
                final int id = v.getId();
                if (id == R.id.img_close) {
                    dismissDialog();
                } else if (id == R.id.btn_share) {
                    shareVideo();
                } else if (id == R.id.btn_delete) {
                    showDeleteDialog(new FileDeleteCallback() {
                        @Override
                        void onFileDeleted(File file) {
                            dismissDialog();
                        }
                    });
                } else if (id == R.id.img_cover) {
                    //打开视频播放器预览视频文件
                    startActivity(new Intent(OverlayActivity.this, SimpleVideoActivity.class)
                            .putExtra("extra_data_result", filePath)
                            .putExtra("extra_ad", false)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (id == R.id.btn_edit) {
                    //打开视频编辑器编辑视频文件
                    startActivity(new Intent(OverlayActivity.this, EditVideoActivity.class)
                            .putExtra("extra_data_result", filePath)
                            .putExtra("extra_ad", false)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }

            private void dismissDialog() {
                WeakAlertDialog.dismiss(dialog);
            }
        };
        coverView.setOnClickListener(clickListener);
        view.findViewById(R.id.img_close).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_share).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_edit).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
        FrameAdLayout adFrameLayout = view.findViewById(R.id.container_view);
        // An ad loads only when screenState is false.
        if (!screenState) {
            //显示广告
            loadNativeLayoutSimple(adFrameLayout, new AdPlacement().setPreload(true).setAutoShow(true));
        } else {
            adFrameLayout.o();
        }
        dialog.show();
    }

    /**
     * 分享视频文件
     */
    private void shareVideo() {
        // Sends ACTION_SEND with a share URI and a read grant, so the receiving app can open the
        // file; failures are swallowed.
        try {
            final File file = new File(filePath);
            if (file.exists()) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, UriUtils.getShareUri(this, file));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } else {
                //文件无法访问
                ToastHelper.showToast(this, R.string.toast_deleted_file);
            }
        } catch (Throwable th) {
            //打开视频分享界面异常
        }
    }

    /**
     * 显示删除对话框
     */
    private void showDeleteDialog(final FileDeleteCallback callback) {
        // The negative button has no listener and only closes the dialog.
        new WeakAlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_single_delete)
                .setMessage(R.string.dialog_message_single_delete_permanently)
                .setNegativeButton(R.string.dialog_button_exit, null)
                .setPositiveButton(R.string.dialog_button_delete,
                        (dialog, which) -> {
                            try {
                                final File file = new File(filePath);
                                // A missing file or a failed delete shows the deleted-file toast
                                // instead of calling back.
                                if (file.exists() && file.delete()) {
                                    if (callback != null) {
                                        callback.onFileDeleted(file);
                                    }
                                } else {
                                    ToastHelper.showToast(OverlayActivity.this, R.string.toast_deleted_file);
                                }
                            } catch (Throwable th) {
                            }
                        })
                .show();
    }

    /**
     * 删除文件回调
     */
    private static class FileDeleteCallback {
        void onFileDeleted(File file) {
            throw null;
        }
    }

    /**
     * 扫描并更新文件列表
     */
    private void scanAndNotify() {
        // The media scan runs before the File event is posted, so subscribers that refresh their
        // lists can see the new video.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                //扫描视频文件
                MediaScanUtils.scanFile(this, filePath);
                //发送事件更新视频文件列表
                EventBusUtils.post(file);
            }
        } catch (Throwable th) {
            //扫描更新视频列表异常
        }
    }

    /**
     * 显示工具对话框
     */
    private void showToolsDialog() {
        final View viewTools = getLayoutInflater().inflate(R.layout.dialog_layout_tools_view, null);
        // Not cancelable: it closes only through the close button, or when capture consent is
        // granted, and each of these leads to onToolsDismissed.
        toolsDialog = new WeakAlertDialog.Builder(this)
                .setCancelable(false)
                .setView(viewTools)
                .setOnDismissListener(dialog -> onToolsDismissed(dialog))
                .create();

        cameraSwitch = viewTools.findViewById(R.id.switch_camera);
        screenshotSwitch = viewTools.findViewById(R.id.switch_sc);
        final View screenshotButton = viewTools.findViewById(R.id.img_screenshot);
        //初始化摄像头、快捷截图开关状态
        cameraSwitch.setChecked(RecordPrefs.isShowCamera(this)
                && ServiceHelper.isServiceRunning(this, FloatingCameraService.class));
        screenshotSwitch.setChecked(RecordPrefs.isFloatingScreenshot(this)
                && ServiceHelper.isServiceRunning(this, FloatingScreenshotService.class));

        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final int id = buttonView.getId();
                if (id == R.id.switch_camera) { //摄像头开关
                    onCameraSwitched(buttonView, isChecked);
                } else if (id == R.id.switch_sc) { //快捷截图开关
                    onScreenshotSwitched(screenshotButton, buttonView, isChecked);
                } else if (id == R.id.switch_show_touch) { //显示触摸圆点开关
                    RecordPrefs.setShowTouches(OverlayActivity.this, isChecked);
                }
            }
        };
        // The two buttons toggle the matching switch, which then runs the same checked-change path
        // as tapping the switch.
        View.OnClickListener clickListener = view -> onToolsClick(view);
        cameraSwitch.setOnCheckedChangeListener(checkedChangeListener);
        screenshotSwitch.setOnCheckedChangeListener(checkedChangeListener);
        viewTools.findViewById(R.id.btn_camera).setOnClickListener(clickListener);
        viewTools.findViewById(R.id.btn_screenshot).setOnClickListener(clickListener);
        viewTools.findViewById(R.id.btn_show_touch).setOnClickListener(clickListener);
        viewTools.findViewById(R.id.img_close).setOnClickListener(clickListener); //关闭按钮
        toolsDialog.show();
    }

    private void onCameraSwitched(CompoundButton buttonView, boolean isChecked) {
        // Below Android M the camera permission is not requested at run time, so the switch goes
        // straight to toggleCamera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, perms)) {
                toggleCamera(buttonView, isChecked);
            } else if (isChecked) {
                // Unchecking calls back here with false, which asks nothing, so one dialog shows.
                //取消勾选摄像头开关
                buttonView.setChecked(false);
                //请求摄像头权限
                requestPermissionsOrShowDialog(perms, R.layout.dialog_layout_camera_permission, 6006,
                        new PermissionActivity.PermissionCallback() {
                            @Override
                            protected void onDismissed(DialogInterface dialog) {
                                // Dismissing the camera permission dialog clears the action, which
                                // finishes the activity when pendingAction is blank.
                                clearAction();
                            }
                        });
            }
        } else {
            toggleCamera(buttonView, isChecked);
        }
    }

    private void onScreenshotSwitched(View screenshotButton, CompoundButton buttonView, boolean isChecked) {
        if (OverlayPermission.canDrawOverlays(this)) {
            final int[] location = new int[2];
            // The screenshot button's on-screen position is passed to the service as where the
            // floating button appears.
            screenshotButton.getLocationOnScreen(location);
            RecordPrefs.setFloatingScreenshot(this, isChecked);
            FloatingScreenshotService
                    .setVisibleAt(this, isChecked, location);
            // Posting quality 2 lets any other tools screen sync its switch through
            // onBroadcastEvent.
            EventBusUtils.post(new EncodeOptions(2, isChecked));
        } else {
            // Without overlay permission, the switch is unchecked and the preference stored as off
            // before the permission screen opens.
            buttonView.setChecked(false);
            RecordPrefs.setFloatingScreenshot(this, false);
            //请求顶层浮动窗口权限
            OverlayPermission.requestOverlayPermission(this,
                    8008);
        }
    }

    private void onToolsClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_camera) { //设置摄像头
            cameraSwitch.toggle();
        } else if (id == R.id.btn_screenshot) { //点击快捷截图开关
            screenshotSwitch.toggle();
        } else if (id == R.id.img_close) { //关闭对话框
            try {
                // If dismiss throws, the dismiss listener never runs, so the action is cleared
                // here instead.
                toolsDialog.dismiss();
            } catch (Throwable th) {
                clearAction();
            }
        }
    }

    /**
     * 打开/关闭摄像头
     */
    private void toggleCamera(CompoundButton buttonView, boolean isChecked) {
        // The preference, the service and the event are all updated only with overlay permission;
        // without it the switch is reset to off.
        if (OverlayPermission.canDrawOverlays(this)) {
            RecordPrefs.setShowCamera(this, isChecked);
            FloatingCameraService.setFloatingCameraShown(this, isChecked);
            EventBusUtils.post(new EncodeOptions(1, isChecked));
        } else {
            buttonView.setChecked(false);
            //请求顶层浮动窗口权限
            OverlayPermission.requestOverlayPermission(this, 8008);
        }
    }

    private void onToolsDismissed(DialogInterface dialog) {
        // Clearing the action finishes the activity when pendingAction is blank, so closing the
        // tools dialog usually ends it.
        clearAction();
        toolsDialog = null;
    }

    /**
     * 请求屏幕录制授权
     */
    protected void requestScreenCapture(int requestCode) {
        if (!NetworkUtils.isUnavailable(this)) {
            if (projectionManager == null) {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            // A missing manager or a null consent intent shows the error toast and goes no
            // further.
            Intent requestIntent = projectionManager != null ? projectionManager.createScreenCaptureIntent() : null;
            if (requestIntent != null) {
                // With every permission held, the capture request opens directly. If a rationale
                // is due, the microphone dialog comes first and the request opens only when the
                // callback's canceled flag is set.
                if (requestCode == 6003) {//所有权限
                    if (PermissionUtils.hasPermissions(this, permissions)) {
                        startActivityForResult(requestIntent, screenCaptureRequestCode);
                    } else if (PermissionUtils.checkPermissions(this, permissions)) {
                        showMicrophonePermissionDialog(new PermissionActivity.PermissionCallback() {
                            @Override
                            protected void onDismissed(DialogInterface dialog) {
                                if (this.canceled) {
                                    startActivityForResult(requestIntent, screenCaptureRequestCode);
                                }
                            }
                        });
                    } else {
                        startActivityForResult(requestIntent, screenCaptureRequestCode);
                    }
                } else if (requestCode == 6004){//音频权限
                    if (PermissionUtils.hasPermissions(this, permissions)) {
                        //有音频权限时重设音频录制模式
                        RecordPrefs.setRecordAudio(this,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && resetInvalidMode() ?
                                        2 : 1);
                        // onBroadcastEvent here ignores quality 4, so this event is only for other
                        // subscribers.
                        EventBusUtils.post(new EncodeOptions(4, true));
                    }
                    //打开屏幕录制授权界面
                    startActivityForResult(requestIntent, screenCaptureRequestCode);
                }
            } else {
                ToastHelper.showToast(this, R.string.toast_error);
            }
        }
    }

    /**
     * 重设无效的音频录制模式
     */
    private boolean resetInvalidMode() {
        // Resets mode 1 when the permissions are missing, and mode 2 below Android Q, to 0. It
        // returns true only when the final mode is 0.
        int mode = RecordPrefs.getRecordAudio(this);
        if ((mode == 1 && !PermissionUtils.hasPermissions(this, permissions))
                || (mode == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                ) {
            RecordPrefs.setRecordAudio(this, 0);
            mode = 0;
        }
        return mode == 0;
    }

    /**
     * 显示麦克风权限对话框
     */
    private void showMicrophonePermissionDialog(final PermissionCallback callback) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout_microphone_permission, null);
        final View closeView = dialogView.findViewById(R.id.img_close);
        final TextView okButton = dialogView.findViewById(R.id.btn_ok);
        dialogView.findViewById(R.id.text_hint).setVisibility(View.GONE);
        okButton.setText(R.string.dialog_button_ok);
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onDismissed(dialog);
                        }
                    }
                })
                .create();
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written into the callback before the dismiss call, so onDismissed
                // sees it. Close sets it true; OK leaves it false and starts the 6004 request,
                // whose result then leads to consent through onRequestPermissionsResult.
                boolean canceled = false;
                final int id = v.getId();
                if (id == R.id.img_close) {
                    canceled = true;
                } else if (id == R.id.btn_ok) {
                    ActivityCompat.requestPermissions(OverlayActivity.this, permissions, 6004);
                }
                if (callback != null) {
                    callback.canceled = canceled;
                }
                WeakAlertDialog.dismiss(dialog);
            }
        };
        closeView.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        dialog.show();
    }

    private void clearAction() {
        // Finishes only when one of the two actions is blank, then always drops action; this lets
        // onNewIntent accept the next intent.
        if (StringUtils.isBlank(action) || StringUtils.isBlank(pendingAction)) {
            finish();
        }
        action = null;
    }
}
