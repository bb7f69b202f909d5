/*
 * Builds and runs the recorder settings screen: one inflated layout whose switches, rows and
 * dialogs read and write RecordPrefs and show or hide the floating recorder, camera and screenshot
 * services. The constructor's load() leads to loadItems, which fills the option arrays and
 * device-settings flags. It then leads to showContent, which inflates the layout, seeds the
 * controls from preferences and only afterwards attaches listeners. Taps go through onClick to the
 * choice dialogs, and through onCheckedChanged to per-switch handlers that check overlay or camera
 * permission first. While attached, the view also receives EncodeOptions events and flips its
 * switches to match; saveRecorderToggle decides whether a recorder change from an event is
 * persisted.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.WeakAlertDialog;
import androidx.core.widget.ImageViewCompat;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.InAppBillingActivity;
import com.elletor.videoeditor.screenrecorder.activity.PermissionActivity;
import com.elletor.videoeditor.screenrecorder.activity.PlaybackCaptureActivity;
import com.elletor.videoeditor.screenrecorder.activity.SuperActivity;
import com.elletor.videoeditor.screenrecorder.activity.TextLogoActivity;
import com.elletor.videoeditor.screenrecorder.services.FloatingCameraService;
import com.elletor.videoeditor.screenrecorder.services.FloatingRecorderService;
import com.elletor.videoeditor.screenrecorder.services.FloatingScreenshotService;
import com.elletor.videoeditor.screenrecorder.services.MediaRecorderService;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppConstants;
import unnamed.ActivityUtils;
import unnamed.AppUtils;
import unnamed.DisplayInfo;
import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.OverlayPermission;
import unnamed.PermissionUtils;
import unnamed.PremiumPreferences;
import unnamed.RecordPrefs;
import unnamed.ShakeDetector;
import unnamed.StorageDirs;
import unnamed.StorageInfo;
import unnamed.StringUtils;
import unnamed.TimeFormatter;
import unnamed.ToastHelper;

public class MySettingTabView extends AbstractTabView<Object> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Audio-recording and both storage permissions, always checked as one set. validateAudioSource
     * and the audio dialog's OK handler reset a microphone choice when any is missing, the audio
     * dialog requests them for the microphone and for internal audio on API 29+, and
     * setEnableButtonPositive requires them.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Labels for the choice dialogs, built in loadItems. resolutionOptions depends on the display
     * width and on camcorder profiles; the other arrays are fixed lists whose row 0 is the
     * localized auto or off label.
     */
    private String[] resolutionOptions;
    private String[] fpsOptions;
    private String[] countdownOptions;
    private String[] orientationOptions;
    private String[] qualityOptions;

    private TextView audioRecordText;
    private CompoundButton screenshotSwitch;
    private CompoundButton recorderSwitch;

    private TextView resolutionText;
    private TextView qualityText;
    private TextView orientationText;
    private TextView fpsText;
    private TextView countdownText;
    private TextView freeSpaceText;
    private TextView estimateText;
    /**
     * qualityIndex and orientationIndex hold the checked row of the quality and orientation
     * dialogs. Only setTextQuality and setTextOrientation change them, so they stay 0 when the
     * stored value is out of range.
     */
    private int qualityIndex;
    private int orientationIndex;
    /**
     * Positive button of the most recent audio-source dialog. It is captured in that dialog's
     * OnShowListener because AlertDialog buttons are only available once the dialog is shown, and
     * it stays null until the first such dialog appears.
     */
    private Button positiveButton;
    /**
     * Read and reset to true by onRecorderToggled. Only onBroadcastEvent sets it, from isMute(),
     * just before toggling the recorder switch.
     */
    private boolean saveRecorderToggle = true;
    /**
     * Row picked in the open audio-source dialog. The OK handler may revert it to the row checked
     * when the dialog opened, before saving it as the record-audio preference.
     */
    private int audioSourceIndex = 0;
    /**
     * Cached in loadItems from DeviceSettingsHelper. Together with hasAutoStart, it decides
     * whether the power-optimization row and each of its dialog buttons are visible.
     */
    private boolean hasProtectedApps;
    private boolean hasAutoStart;
    private CompoundButton cameraSwitch;

    private View permissionHintView;

    public MySettingTabView(Activity activity) {
        super(activity);

        load();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with unregistering in onDetachedFromWindow, which ties
        // onBroadcastEvent to the time the view is attached.
        EventBusUtils.registerIfNeeded(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtils.unregister(this);
    }

    /**
     * Returns one placeholder object because the screen is a single layout, not a list. The real
     * work is filling the option arrays and device-settings flags that showContent and the dialogs
     * read later.
     */
    @Override
    protected ArrayList<Object> loadItems() {
        ArrayList<Object> items = new ArrayList<>(1);
        items.add(new Object());

        resolutionOptions = buildResolutionOptions();
        fpsOptions = buildFpsOptions();
        orientationOptions = buildOrientationOptions();
        qualityOptions = buildQualityOptions();
        countdownOptions = buildCountdownOptions();
        hasProtectedApps = DeviceSettingsHelper.hasProtectedApps(activity);
        hasAutoStart = DeviceSettingsHelper.hasAutoStart(activity);

        return items;
    }

    /**
     * Only ever hides the hint, and only once overlay permission is held; any exception from the
     * check is swallowed.
     */
    public void hidePermissionHintIfGranted() {
        try {
            if (OverlayPermission.canDrawOverlays(activity)) {
                if (permissionHintView != null) permissionHintView.setVisibility(GONE);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    protected void showContent(ArrayList<Object> items) {
        super.showContent(items);


        // Inflated with attachToRoot false, so every view can be wired and seeded before addView
        // at the end puts the layout on screen.
        View content = LayoutInflater.from(activity).inflate(R.layout.layout_settings_view, this, false);
        resolutionText = content.findViewById(R.id.text_resolution);
        qualityText = content.findViewById(R.id.text_quality);
        fpsText = content.findViewById(R.id.text_fps);
        orientationText = content.findViewById(R.id.text_orientation);
        countdownText = content.findViewById(R.id.text_countdown);
        freeSpaceText = content.findViewById(R.id.text_free_space);
        estimateText = content.findViewById(R.id.text_estimate);
        View getPremiumButton = content.findViewById(R.id.btn_get_premium);
        if (PremiumPreferences.isPremium(activity)){
            ((TextView)getPremiumButton).setText(R.string.text_vip_premium_upgraded);
        }
        getPremiumButton.setOnClickListener(this);
        TextView saveLocationText = content.findViewById(R.id.text_save_location);
        // The save location shown is the parent folder of the screenshot directory.
        saveLocationText.setText(StorageDirs.getNamedStorageDir(activity, "SMARTRecorder/screenshot").getParent());
        // freeSpaceText and estimateText must already be bound here, because updateFreeSpace
        // writes both.
        updateFreeSpace();

        cameraSwitch = content.findViewById(R.id.switch_camera);
        screenshotSwitch = content.findViewById(R.id.switch_sc);
        recorderSwitch = content.findViewById(R.id.switch_recorder);
        audioRecordText = content.findViewById(R.id.text_audio_record);
        Switch switchHideWhenRecord = content.findViewById(R.id.switch_hide_floating);
        Switch switchPopupWhenTakeScreenshot = content.findViewById(R.id.switch_popup_sc);
        ImageView imgShake = content.findViewById(R.id.img_shake);
        TextView textViewShake = content.findViewById(R.id.text_shake);
        Switch switchShake = content.findViewById(R.id.switch_shake);
        Switch switchScreenOff = content.findViewById(R.id.switch_screen);

        permissionHintView = content.findViewById(R.id.child_permission);
        // The hint is shown only while overlay permission is missing. hidePermissionHintIfGranted and the
        // permission paths hide it.
        permissionHintView.setVisibility(OverlayPermission.canDrawOverlays(activity) ? GONE : VISIBLE);

        View playbackCapture = content.findViewById(R.id.btn_playback_capture);
        // Playback capture of other apps' audio exists only from Android 10 (API 29), so the
        // button is hidden below that.
        playbackCapture.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? GONE : VISIBLE);
        playbackCapture.setOnClickListener(MySettingTabView.this);
        content.findViewById(R.id.btn_permission).setOnClickListener(this);
        content.findViewById(R.id.btn_allow).setOnClickListener(this);
        content.findViewById(R.id.btn_resolution).setOnClickListener(this);
        content.findViewById(R.id.btn_quality).setOnClickListener(this);
        content.findViewById(R.id.btn_fps).setOnClickListener(this);
        content.findViewById(R.id.btn_orientation).setOnClickListener(this);
        content.findViewById(R.id.btn_countdown).setOnClickListener(this);
        content.findViewById(R.id.btn_storage).setOnClickListener(this);
        content.findViewById(R.id.btn_text_logo).setOnClickListener(this);
        content.findViewById(R.id.btn_more_apps).setOnClickListener(this);
        content.findViewById(R.id.btn_feedback).setOnClickListener(this);
        content.findViewById(R.id.btn_share).setOnClickListener(this);
        content.findViewById(R.id.btn_rate).setOnClickListener(this);
        content.findViewById(R.id.btn_policy).setOnClickListener(this);
        content.findViewById(R.id.btn_about).setOnClickListener(this);
        content.findViewById(R.id.btn_record_audio).setOnClickListener(this);
        content.findViewById(R.id.btn_about).setOnClickListener(this);
        View powerOpt = content.findViewById(R.id.btn_power_opt);
        // Shown when either device-specific setting exists; showPowerOptimizationDialog then hides
        // whichever of the two is missing.
        powerOpt.setVisibility(hasAutoStart || hasProtectedApps ? VISIBLE : GONE);
        powerOpt.setOnClickListener(this);

        // Each floating switch is checked only when its preference is on and its service is
        // actually running. A preference left on after the service stopped therefore shows as off.
        recorderSwitch.setChecked(RecordPrefs.isFloatingRecorder(activity)
                && ServiceHelper.isServiceRunning(activity, FloatingRecorderService.class));
        cameraSwitch.setChecked(RecordPrefs.isShowCamera(activity)
                && ServiceHelper.isServiceRunning(activity, FloatingCameraService.class));
        screenshotSwitch.setChecked(RecordPrefs.isFloatingScreenshot(activity)
                && ServiceHelper.isServiceRunning(activity, FloatingScreenshotService.class));
        audioRecordText.setText(getAudioSourceName());
        switchHideWhenRecord.setChecked(RecordPrefs.isHideWhenRecord(activity));
        switchPopupWhenTakeScreenshot.setChecked(RecordPrefs.isPopupAfterTakeScreenshot(activity));
        // Shake-to-stop is disabled when there is no accelerometer, but the switch still shows the
        // stored preference. The icon is then tinted black at alpha 48 of 255, about 19 percent,
        // so it looks greyed out.
        ShakeDetector shakeDetector = new ShakeDetector(activity);
        boolean hasAccelerometer = shakeDetector.hasAccelerometer();
        textViewShake.setEnabled(hasAccelerometer);
        switchShake.setEnabled(hasAccelerometer);
        switchShake.setChecked(RecordPrefs.isShakeStopRecording(activity));
        if (!hasAccelerometer) {
            ImageViewCompat.setImageTintList(imgShake, ColorStateList.valueOf(Color.argb(48, 0, 0, 0)));
        }
        switchScreenOff.setChecked(RecordPrefs.isScreenOffStopRecording(activity));

        // Listeners are attached only after every setChecked above. Otherwise seeding the switches
        // would run the handlers, which write preferences, start services or request permissions.
        cameraSwitch.setOnCheckedChangeListener(this);
        screenshotSwitch.setOnCheckedChangeListener(this);
        recorderSwitch.setOnCheckedChangeListener(this);
        switchHideWhenRecord.setOnCheckedChangeListener(this);
        switchPopupWhenTakeScreenshot.setOnCheckedChangeListener(this);
        switchShake.setOnCheckedChangeListener(this);
        switchScreenOff.setOnCheckedChangeListener(this);

        // Resolution is shown as stored. The other rows go through setters that map the auto and
        // off sentinels to localized labels and record the checked index.
        resolutionText.setText(RecordPrefs.getResolution(activity));
        setTextFps(RecordPrefs.getFps(activity));
        setTextOrientation(RecordPrefs.getOrientation(activity));
        setTextQuality(RecordPrefs.getQuality(activity));
        setTextCountdown(RecordPrefs.getCountdown(activity));

        setGravity(Gravity.TOP);
        addView(content);
    }

    /**
     * Dispatches taps by view id; showContent sets this listener on every settings row and on the
     * premium button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_allow:
            case R.id.btn_permission: {
                // btn_allow and btn_permission share this branch. When the request call returns
                // false the hint is hidden at once; otherwise it stays until
                // hidePermissionHintIfGranted sees the permission.
                if (!OverlayPermission.requestOverlayPermission(activity, 8008)) {
                    permissionHintView.setVisibility(GONE);
                }
            }

            break;
            case R.id.btn_playback_capture: {
                activity.startActivity(new Intent(activity, PlaybackCaptureActivity.class));
            }
            break;
            case R.id.btn_resolution: {
                showResolutionDialog();
            }

            break;
            case R.id.btn_orientation: {
                showOrientationDialog();
            }

            break;
            case R.id.btn_quality: {
                showQualityDialog();
            }

            break;
            case R.id.btn_fps: {
                showFpsDialog();
            }

            break;
            case R.id.btn_countdown: {
                showCountdownDialog();
            }

            break;
            case R.id.btn_storage: {
                ToastHelper.showToast(activity, R.string.toast_coming_soon);
            }

            break;
            case R.id.btn_text_logo: {
                // The text logo screen opens only with overlay permission; without it, the tap
                // falls back to the same request as the permission buttons.
                if (OverlayPermission.canDrawOverlays(activity)) {
                    activity.startActivity(new Intent(activity, TextLogoActivity.class));
                } else {
                    if (!OverlayPermission.requestOverlayPermission(activity, 8008)) {
                        permissionHintView.setVisibility(GONE);
                    }
                }
            }

            break;
            case R.id.btn_more_apps: {
                AppUtils.openUrlWithFallback(activity, AppConstants.MORE_APPS_URL);
            }

            break;
            case R.id.btn_feedback: {
                // Feedback works only when the host is a SuperActivity; otherwise the tap does
                // nothing.
                if (activity instanceof SuperActivity) {
                    ((SuperActivity) activity).sendFeedbackEmail();
                }
            }

            break;
            case R.id.btn_share: {
                // Shares the store link built from this app's own package name as plain text.
                shareText(AppUtils.marketUri(activity.getPackageName()));
            }

            break;
            case R.id.btn_policy:
                AppUtils.openUrl(activity, AppConstants.PRIVACY_POLICY_URL);
                break;
            case R.id.btn_rate: {
                AppUtils.openMarket(activity, activity.getPackageName());
            }

            break;
            case R.id.btn_about: {
                showAboutDialog();
            }

            break;
            case R.id.btn_record_audio: {
                showAudioSourceDialog();
            }

            break;
            // Precondition: the host activity must be an InAppBillingActivity, or this cast throws
            // ClassCastException.
            case R.id.btn_get_premium: {
                ((InAppBillingActivity) activity).showPremiumDialog();
            }

            break;
            case R.id.btn_power_opt: {
                showPowerOptimizationDialog();
            }

            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Receives every switch change, including those caused by setChecked and toggle calls
        // inside this class. The three floating switches go to handlers with permission checks;
        // the rest write their preference directly.
        switch (buttonView.getId()) {
            case R.id.switch_camera: {
                onCameraToggled(buttonView, isChecked);
            }

            break;
            case R.id.switch_sc: {
                onScreenshotToggled(buttonView, isChecked);
            }

            break;
            case R.id.switch_recorder: {
                onRecorderToggled(isChecked);
            }

            break;
            case R.id.switch_hide_floating: {
                RecordPrefs.setHideWhenRecord(activity, isChecked);
            }

            break;
            case R.id.switch_popup_sc: {
                RecordPrefs.setPopupAfterTakeScreenshot(activity, isChecked);
            }

            break;
            case R.id.switch_shake: {
                // Besides saving the preference, MediaRecorderService is told right away to turn
                // its shake detector on or off.
                RecordPrefs.setShakeStopRecording(activity, isChecked);
                MediaRecorderService.toggleShakeDetector(activity, isChecked);
            }

            break;
            case R.id.switch_screen: {
                RecordPrefs.setScreenOffStopRecording(activity, isChecked);
            }

            break;
        }
    }

    /**
     * Shows a dialog whose HTML message embeds the app name in bold, with auto-start and
     * protected-apps buttons shown according to the cached flags. Any exception from opening those
     * settings is swallowed, and the dialog stays open.
     */
    private void showPowerOptimizationDialog() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_layout_avoid_abnormal_stop, null);
        TextView message = contentView.findViewById(R.id.message);
        View btnAutoStart = contentView.findViewById(R.id.btn_auto_start);
        View btnProtectedApps = contentView.findViewById(R.id.btn_protected_apps);
        btnAutoStart.setVisibility(hasAutoStart ? VISIBLE : GONE);
        btnProtectedApps.setVisibility(hasProtectedApps ? VISIBLE : GONE);
        String textAppNameBold = "<b>" + activity.getString(R.string.app_name) + "</b>";
        message.setText(StringUtils.fromHtml(activity.getString(R.string.text_app_properly, textAppNameBold)));

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    switch (v.getId()) {
                        case R.id.btn_auto_start: {
                            DeviceSettingsHelper.openAutoStart(activity);
                        }
                        break;
                        case R.id.btn_protected_apps: {
                            DeviceSettingsHelper.openProtectedApps(activity);
                        }
                        break;
                    }
                } catch (Throwable e) {
                }
            }
        };
        btnAutoStart.setOnClickListener(onClickListener);
        btnProtectedApps.setOnClickListener(onClickListener);

        new WeakAlertDialog.Builder(activity).setView(contentView).show();
    }

    /**
     * When saveRecorderToggle is false, this one change is not written to RecordPrefs. The flag
     * is set back to true afterwards, so only a single toggle is ever skipped and user taps always
     * persist.
     */
    private void onRecorderToggled(boolean isChecked) {
        if (saveRecorderToggle) {
            RecordPrefs.setFloatingRecorder(activity, isChecked);
        }

        saveRecorderToggle = true;
        // The service is shown or hidden on every change, whether or not the preference was
        // written above.
        FloatingRecorderService.setShown(activity, isChecked);
    }

    /**
     * With overlay permission, the choice is saved, the floating screenshot service is shown or
     * hidden, and an EncodeOptions event with selector 2 is posted, which onBroadcastEvent maps to
     * this switch. Without permission, the switch is forced off and the preference cleared. The
     * forced setChecked(false) re-enters this method with false, which repeats the clearing but
     * requests nothing, so only the original tap asks for overlay permission.
     */
    private void onScreenshotToggled(CompoundButton buttonView, boolean isChecked) {
        if (OverlayPermission.canDrawOverlays(activity)) {
            RecordPrefs.setFloatingScreenshot(activity, isChecked);
            FloatingScreenshotService.setVisible(activity, isChecked);
            EventBusUtils.post(new EncodeOptions(2, isChecked));
        } else {
            buttonView.setChecked(false);
            RecordPrefs.setFloatingScreenshot(activity, false);

            if (isChecked && !OverlayPermission.requestOverlayPermission(activity, 8008)) {
                permissionHintView.setVisibility(GONE);
            }
        }
    }

    /**
     * Below API 23 there are no runtime permissions, so the camera is enabled directly. From API
     * 23 the CAMERA permission is checked first and, if missing, requested through the host, which
     * must be a PermissionActivity, with request code 6006.
     */
    private void onCameraToggled(CompoundButton buttonView, boolean isChecked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(activity, permissions)) {
                enableCamera(buttonView, isChecked);
            } else {
                // setChecked(false) inside this listener re-enters onCheckedChanged with false;
                // only the call for the tap that turned the switch on asks for the permission.
                buttonView.setChecked(false);
                if (isChecked) ((PermissionActivity) activity).requestPermissionsOrShowDialog(permissions,
                        R.layout.dialog_layout_camera_permission,
                        6006);
            }
        } else {
            enableCamera(buttonView, isChecked);
        }
    }

    /**
     * With overlay permission, the show-camera preference is saved, FloatingCameraService is shown
     * or hidden and an EncodeOptions event with selector 1 is posted. Without it, the switch is
     * forced off and the preference left unchanged. The re-entry with false again finds no
     * permission and, because isChecked is false, requests nothing.
     */
    private void enableCamera(CompoundButton buttonView, boolean isChecked) {
        if (OverlayPermission.canDrawOverlays(activity)) {
            RecordPrefs.setShowCamera(activity, isChecked);
            FloatingCameraService.setFloatingCameraShown(activity, isChecked);
            EventBusUtils.post(new EncodeOptions(1, isChecked));
        } else {
            buttonView.setChecked(false);

            if (isChecked && !OverlayPermission.requestOverlayPermission(activity, 8008)) {
                permissionHintView.setVisibility(GONE);
            }
        }
    }

    /**
     * A stored fps is either the sentinel "auto", shown as the localized auto label, or the option
     * text itself such as "60FPS", shown as is. Null leaves the row unchanged.
     */
    private void setTextFps(String value) {
        if (value != null) {
            switch (value) {
                case "auto": {
                    fpsText.setText(R.string.text_auto);
                }

                break;
                default: {
                    fpsText.setText(value);
                }

                break;
            }
        }
    }

    /**
     * A stored countdown is either the sentinel "off", shown localized, or an option text such as
     * "5s", shown as is. Null leaves the row unchanged.
     */
    private void setTextCountdown(String value) {
        if (value != null) {
            switch (value) {
                case "off": {
                    countdownText.setText(R.string.text_off);
                }

                break;
                default: {
                    countdownText.setText(value);
                }

                break;
            }
        }
    }

    /**
     * A value outside 0 to length-1 of orientationOptions, or any value before the array is built,
     * leaves both the text and orientationIndex untouched. In range, 1 is portrait, 2 landscape
     * and 0 auto, the order of buildOrientationOptions.
     */
    private void setTextOrientation(int value) {
        if (orientationOptions != null && value >= 0 && value < orientationOptions.length) {
            switch (value) {
                case 1: {
                    orientationIndex = 1;
                    orientationText.setText(R.string.text_orientation_portrait);
                }

                break;
                case 2: {
                    orientationIndex = 2;
                    orientationText.setText(R.string.text_orientation_landscape);
                }

                break;
                default: {
                    orientationIndex = 0;
                    orientationText.setText(R.string.text_auto);
                }

                break;
            }
        }
    }

    /**
     * Same scheme over 0 to 3: 1 high, 2 medium, 3 low, 0 auto, matching buildQualityOptions.
     * updateEstimate reads the same numbers from RecordPrefs.
     */
    private void setTextQuality(int value) {
        if (qualityOptions != null && value >= 0 && value < qualityOptions.length) {
            switch (value) {
                case 1: {
                    qualityIndex = 1;
                    qualityText.setText(R.string.text_quality_high);
                }

                break;
                case 2: {
                    qualityIndex = 2;
                    qualityText.setText(R.string.text_quality_medium);
                }

                break;
                case 3: {
                    qualityIndex = 3;
                    qualityText.setText(R.string.text_quality_low);
                }

                break;
                default: {
                    qualityIndex = 0;
                    qualityText.setText(R.string.text_auto);
                }

                break;
            }
        }
    }

    /**
     * Shows free and total storage as formatted sizes, then refreshes the time estimate, which
     * also depends on free space.
     */
    private void updateFreeSpace() {
        freeSpaceText.setText(activity.getString(R.string.text_disk_info,
                StringUtils.formatFileSize(StorageInfo.getFreeBytes(activity)),
                StringUtils.formatFileSize(StorageInfo.getTotalBytes(activity))));

        updateEstimate();
    }

    /**
     * Estimate: pixel count × fps × 0.25 gives a rate, multiplied by 1.5 for quality 1 (high) and
     * divided by 1.5 for quality 3 (low), while 0 and 2 keep it. Free bytes × 8 divided by that
     * rate goes to TimeFormatter. Example: 1080×1920 = 2,073,600 pixels at 30 fps gives
     * 15,552,000, or 23,328,000 at high quality. With 10,000,000,000 free bytes, 80,000,000,000 /
     * 23,328,000 ≈ 3429, truncated to a long.
     */
    private void updateEstimate() {
        long free = StorageInfo.getFreeBytes(activity);
        int fps = RecordPrefs.getFpsValue(activity);
        float bytes = DisplayInfo.getPixelCount(activity) * fps * 0.25f;
        int quality = RecordPrefs.getQuality(activity);

        if (quality == 1) {
            bytes *= 1.5f;
        } else if (quality == 3) {
            bytes /= 1.5f;
        }

        // free * 8 is computed in long arithmetic and only then promoted to float for the
        // division.
        float duration = free * 8 / bytes;
        StringBuilder message = new StringBuilder();
        message.append("(");
        message.append(activity.getString(R.string.text_estimate_record, TimeFormatter.formatDuration(null, (long) duration)));
        message.append(")");
        estimateText.setText(message);
    }

    /**
     * Mirrors external state into the switches on the main thread. getQuality() picks the target:
     * 1 camera, 2 screenshot, 3 floating recorder, 4 refresh the audio label; isLoop() is the
     * wanted checked state. toggle() fires onCheckedChanged, so the normal handler then saves and
     * shows or hides the service. When the state already matches, nothing happens, so events this
     * class posts itself do not loop back. Exceptions, such as one from a switch not yet bound,
     * are swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onBroadcastEvent(EncodeOptions options) {
        if (options != null && ActivityUtils.isActivityValid(activity)) {
            try {
                switch (options.getQuality()) {
                    case 1: {
                        if (options.isLoop() != cameraSwitch.isChecked()) {
                            cameraSwitch.toggle();
                        }
                    }

                    break;
                    case 2: {
                        if (options.isLoop() != screenshotSwitch.isChecked()) {
                            screenshotSwitch.toggle();
                        }
                    }

                    break;
                    case 3: {
                        // isMute() is copied into saveRecorderToggle before the toggle. False
                        // means the toggle below still starts or stops the service but does not
                        // persist the preference. If no toggle happens, the flag is left as is.
                        if (options.isLoop() != recorderSwitch.isChecked()) {
                            saveRecorderToggle = options.isMute();
                            recorderSwitch.toggle();
                        }
                    }

                    break;
                    case 4: {
                        audioRecordText.setText(getAudioSourceName());
                    }

                    break;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reading the label can rewrite the preference, because validateAudioSource first resets an
     * unusable stored source to 0.
     */
    private String getAudioSourceName() {
        return getAudioSourceLabel(validateAudioSource(RecordPrefs.getRecordAudio(activity)));
    }

    /**
     * Labels follow the audio dialog's row order: 1 microphone, 2 internal, and 0 or any other
     * value gives the none label.
     */
    private String getAudioSourceLabel(int value) {
        switch (value) {
            case 1: {
                return activity.getString(R.string.text_record_audio_mic);
            }

            case 2: {
                return activity.getString(R.string.text_record_audio_internal);
            }

            default:
            case 0: {
                return activity.getString(R.string.text_record_audio_none);
            }
        }
    }

    /**
     * A stored microphone source (1) while any required permission is missing, or internal audio
     * (2) below API 29, is reset to 0 in both the return value and RecordPrefs. Every other value,
     * including out-of-range ones, is returned unchanged.
     */
    private int validateAudioSource(int value) {
        if ((value == 1 && !PermissionUtils.hasPermissions(activity, requiredPermissions))
                || (value == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            value = 0;
            RecordPrefs.setRecordAudio(activity, 0);
        }

        return value;
    }

    /**
     * Public way to re-enable the audio dialog's OK button. It enables only when asked to and when
     * all requiredPermissions are held, does nothing before any audio dialog has been shown, and
     * swallows errors.
     */
    public void setEnableButtonPositive(boolean enable) {
        if (positiveButton != null) {
            try {
                positiveButton.setEnabled(enable && PermissionUtils.hasPermissions(activity, requiredPermissions));
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Offers none, microphone and internal audio; the last row carries a smaller grey hint line at
     * 0.8 size in color 0xFFB4B4B4. Picking a row does not close the dialog. It updates
     * audioSourceIndex, may request permissions and enables or disables OK; only OK saves the
     * choice.
     */
    private void showAudioSourceDialog() {
        Spannable summary = new SpannableString(activity.getString(R.string.text_record_audio_hint_internal));
        summary.setSpan(new RelativeSizeSpan(0.8f), 0, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        summary.setSpan(new ForegroundColorSpan(0xFFB4B4B4), 0, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder internalItemText = new SpannableStringBuilder()
                .append(getAudioSourceLabel(2)).append("\n").append(summary);

        CharSequence[] items = new CharSequence[]{
                getAudioSourceLabel(0),
                getAudioSourceLabel(1),
                internalItemText
        };

        // selectedIndex snapshots the stored source, so OK can fall back to it when the picked
        // source is still unusable.
        audioSourceIndex = RecordPrefs.getRecordAudio(activity);
        final int selectedIndex = audioSourceIndex;

        WeakAlertDialog audioDialog = new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.text_title_record_audio)
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        audioSourceIndex = which;
                        boolean hasRequiredPermissions = PermissionUtils.hasPermissions(activity, requiredPermissions);
                        // Each pick starts from an enabled OK. Rows 1 and 2 turn it off while
                        // their requirement is unmet, so going back to row 0 enables it again.
                        boolean enableButtonPositive = true;

                        if (which == 1) { // The Record Audio permission is required for the microphone
                            if (!hasRequiredPermissions) {
                                enableButtonPositive = false;

                                ((PermissionActivity) activity).requestPermissionsOrShowDialog(requiredPermissions,
                                        R.layout.dialog_layout_microphone_permission,
                                        6004);
                            }
                        } else if (which == 2) {
                            // Below API 29, internal audio is not possible. OK stays disabled, and
                            // the notice is shown unless the guideline preference is already set.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                enableButtonPositive = false;

                                if (!RecordPrefs.isGuidelineRecord(activity)) {
                                    showInternalAudioNotice();
                                }
                            } else {
                                // From API 29, internal audio still needs requiredPermissions;
                                // this request uses the longer overload, with the same request
                                // code 6004 as the microphone.
                                if (!hasRequiredPermissions) {
                                    enableButtonPositive = false;

                                    ((PermissionActivity) activity).requestPermissionsOrShowDialog(requiredPermissions,
                                            R.layout.dialog_layout_microphone_permission,
                                            6004, true, null);
                                }
                            }
                        }

                        if (positiveButton != null) {
                            positiveButton.setEnabled(enableButtonPositive);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_exit, null)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Final check at OK, since permissions may have changed after the pick. An
                        // unusable microphone choice or a pre-API-29 internal choice falls back to
                        // the source checked when the dialog opened, and a toast explains why.
                        if (audioSourceIndex == 1
                                && !PermissionUtils.hasPermissions(activity, requiredPermissions)) {
                            audioSourceIndex = selectedIndex;
                            ToastHelper.showToast(activity, R.string.toast_permission_audio_not_granted);
                        } else {
                            if (audioSourceIndex == 2
                                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                audioSourceIndex = selectedIndex;
                                ToastHelper.showToast(activity, R.string.text_summary_record_audio);
                            }
                        }

                        // The row index is saved directly, so the stored value has the same 0/1/2
                        // meaning as the row order and getAudioSourceLabel.
                        RecordPrefs.setRecordAudio(activity, audioSourceIndex);
                        audioRecordText.setText(getAudioSourceLabel(audioSourceIndex));
                    }
                })
                .create();

        audioDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (dialog instanceof AlertDialog) {
                    positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        audioDialog.show();
    }

    /**
     * Shows a notice titled with the internal-audio label, its message formatted with
     * Build.VERSION.RELEASE. findViewById runs after show() because the custom layout is only
     * inflated then. Checking the box sets the guideline preference that suppresses this notice,
     * and Exit clears it again. The notice is therefore suppressed only when the box is checked
     * and the dialog is left some other way.
     */
    private void showInternalAudioNotice() {
        WeakAlertDialog dialog = new WeakAlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_info_black_24dp)
                .setTitle(R.string.text_record_audio_internal)
                .setView(R.layout.dialog_layout_confirm_message)
                .setNegativeButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecordPrefs.setGuidelineRecord(activity, false);
                    }
                })
                .setPositiveButton(R.string.dialog_button_i_see, null)
                .show();
        TextView message = dialog.findViewById(R.id.text_message);
        CheckBox checkBox = dialog.findViewById(R.id.check_box);

        if (message != null) {
            message.setText(activity.getString(R.string.text_summary_record_audio, Build.VERSION.RELEASE));
        }

        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    RecordPrefs.setGuidelineRecord(activity, isChecked);
                }
            });
        }
    }

    /**
     * The checked row is the first option starting with the stored value, such as "720P", or row 0
     * with no match. Picking saves the option text itself, refreshes the estimate and closes the
     * dialog. Any exception is swallowed and leaves the dialog open.
     */
    private void showResolutionDialog() {
        int selectedIndex = indexOfOption(resolutionOptions, RecordPrefs.getResolution(activity));

        new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.text_title_resolution)
                .setSingleChoiceItems(resolutionOptions, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            resolutionText.setText(resolutionOptions[which]);
                            RecordPrefs.setResolution(activity, resolutionOptions[which]);
                            updateEstimate();
                            dialog.dismiss();
                        } catch (Throwable e) {
                        }

                    }
                })
                .setPositiveButton(R.string.dialog_button_exit, null)
                .show();
    }

    /**
     * Uses the cached qualityIndex instead of re-reading RecordPrefs. The picked row is saved as
     * the quality number, 0 auto to 3 low, and the estimate is refreshed.
     */
    private void showQualityDialog() {
        new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.text_title_quality)
                .setSingleChoiceItems(qualityOptions, qualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            setTextQuality(which);
                            RecordPrefs.setQuality(activity, which);
                            updateEstimate();
                            dialog.dismiss();
                        } catch (Throwable e) {
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_button_exit, null)
                .show();
    }

    /**
     * Row 0 is the localized auto label, so it is saved as the "auto" sentinel, not as its text;
     * other rows are saved as shown, e.g. "60FPS". A stored "auto" either prefix-matches row 0 or
     * falls through to the default 0, so the auto row is checked either way.
     */
    private void showFpsDialog() {
        int selectedIndex = indexOfOption(fpsOptions, RecordPrefs.getFps(activity));

        new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.text_title_fps)
                .setSingleChoiceItems(fpsOptions, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 0) {
                                setTextFps("auto");
                                RecordPrefs.setFps(activity, "auto");
                            } else {
                                setTextFps(fpsOptions[which]);
                                RecordPrefs.setFps(activity, fpsOptions[which]);
                            }

                            updateEstimate();
                            dialog.dismiss();
                        } catch (Throwable e) {
                        }

                    }
                })
                .setPositiveButton(R.string.dialog_button_exit, null)
                .show();
    }

    /**
     * Same scheme with "off" as the sentinel for row 0; other rows are saved as their text, e.g.
     * "5s". The estimate is not refreshed because it does not use the countdown.
     */
    private void showCountdownDialog() {
        int selectedIndex = indexOfOption(countdownOptions, RecordPrefs.getCountdown(activity));

        new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.text_title_countdown)
                .setSingleChoiceItems(countdownOptions, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 0) {
                                setTextCountdown("off");
                                RecordPrefs.setCountdown(activity, "off");
                            } else {
                                setTextCountdown(countdownOptions[which]);
                                RecordPrefs.setCountdown(activity, countdownOptions[which]);
                            }

                            dialog.dismiss();
                        } catch (Throwable e) {
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_button_exit, null)
                .show();
    }

    /**
     * Uses the cached orientationIndex. The row index is saved before the label is updated: 0
     * auto, 1 portrait, 2 landscape.
     */
    private void showOrientationDialog() {
        new WeakAlertDialog.Builder(activity)
                .setTitle(R.string.text_title_orientation)
                .setSingleChoiceItems(orientationOptions, orientationIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            RecordPrefs.setOrientation(activity, which);
                            setTextOrientation(which);
                            dialog.dismiss();
                        } catch (Throwable e) {
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_button_exit, null)
                .show();
    }

    /**
     * Builds labels from the fixed heights 2160 to 240. When the display width lies strictly
     * between two neighbours, it is inserted after the larger one. Only heights at or below the
     * largest camcorder profile found are kept. Example: width 800 with a 1080p profile gives
     * 1080P, 800P, 720P, 540P, 480P, 360P, 240P. A width equal to a table value adds nothing, 144
     * only bounds the last pair, and with no profile the list is empty.
     */
    private String[] buildResolutionOptions() {
        ArrayList<String> items = new ArrayList<>();
        Display display = DisplayInfo.getDefaultDisplay(activity);
        final int displayWidth = display.getWidth();
        int[] resolutions = {2160, 1080, 720, 540, 480, 360, 240, 144};
        ArrayList<Integer> heights = new ArrayList<>();
        int maxResolution = 0;

        for (int i = 0; i < resolutions.length - 1; i++) {
            if (displayWidth < resolutions[i] && displayWidth > resolutions[i + 1]) {
                heights.add(resolutions[i]);
                heights.add(displayWidth);
            } else {
                heights.add(resolutions[i]);
            }
        }

        // Profiles are checked from largest to smallest; the maxResolution == 0 guards make the
        // first one found win.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
            maxResolution = 2160;
        }

        if (maxResolution == 0 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            maxResolution = 1080;
        }

        if (maxResolution == 0 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            maxResolution = 720;
        }

        if (maxResolution == 0 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            maxResolution = 480;
        }

        for (int i : heights) {
            if (maxResolution >= i) {
                items.add(i + "P");
            }
        }

        // Assigns the field as well as returning it; loadItems then assigns the same array again.
        resolutionOptions = new String[items.size()];
        resolutionOptions = items.toArray(resolutionOptions);

        return resolutionOptions;
    }

    /**
     * Row 0 must stay the auto label, because showFpsDialog maps index 0 to the "auto" sentinel.
     */
    private String[] buildFpsOptions() {
        return new String[]{
                getResources().getString(R.string.text_auto),
                "120FPS",
                "90FPS",
                "60FPS",
                "50FPS",
                "40FPS",
                "35FPS",
                "30FPS",
                "24FPS",
                "20FPS",
                "15FPS"
        };
    }

    /**
     * Row 0 must stay the off label, because showCountdownDialog maps index 0 to the "off"
     * sentinel.
     */
    private String[] buildCountdownOptions() {
        return new String[]{
                getResources().getString(R.string.text_off),
                "3s",
                "5s",
                "10s"
        };
    }

    /**
     * Row order defines the stored orientation numbers that setTextOrientation and
     * showOrientationDialog use.
     */
    private String[] buildOrientationOptions() {
        return new String[]{
                getResources().getString(R.string.text_auto),
                getResources().getString(R.string.text_orientation_portrait),
                getResources().getString(R.string.text_orientation_landscape)
        };
    }

    /**
     * Row order defines the stored quality numbers used by setTextQuality and by updateEstimate's
     * 1 and 3 cases.
     */
    private String[] buildQualityOptions() {
        return new String[]{
                getResources().getString(R.string.text_auto),
                getResources().getString(R.string.text_quality_high),
                getResources().getString(R.string.text_quality_medium),
                getResources().getString(R.string.text_quality_low)
        };
    }

    /**
     * Returns the first index whose option starts with the current value. With no match it returns
     * 0, which is the auto or off row, or the largest resolution.
     */
    private int indexOfOption(String[] optionArray, final String currentOption) {
        for (int i = 0; i < optionArray.length; i++) {
            if (StringUtils.startsWith(optionArray[i], currentOption)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The about dialog's feedback button sends feedback only when the host is a SuperActivity, and
     * it leaves the dialog open.
     */
    private void showAboutDialog() {
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_layout_about_view, null);
        ((TextView) contentView.findViewById(R.id.app_version)).setText("1.1.0");

        WeakAlertDialog dialog = new WeakAlertDialog.Builder(activity).setView(contentView).create();

        contentView.findViewById(R.id.btnFeedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof SuperActivity) {
                    ((SuperActivity) activity).sendFeedbackEmail();
                }
            }
        });

        dialog.show();
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser titled by text_share_via; any failure to start
     * it is swallowed.
     */
    private void shareText(String message) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.text_share_via));
            activity.startActivity(shareIntent);
        } catch (Throwable e) {
        }
    }
}
