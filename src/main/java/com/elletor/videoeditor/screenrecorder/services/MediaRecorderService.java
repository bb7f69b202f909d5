/*
 * Runs screen recording as a foreground service that is driven by intent actions. Static helpers
 * send an action through startForegroundService, onStartCommand dispatches it, and initRecording,
 * startProjection and stopCapture take a recording from the consent result to a finished file. The
 * idle panel and the recording panel share one notification id, so each update replaces the
 * foreground notification in place. Recording state is kept in static flags, so other components
 * can call isRecording and isActive without binding. Frame and stop events go out as TimeRange
 * posts on the event bus, with TimeRange(0, 0) marking a stop, and shake and screen-off triggers
 * both end in stopCapture.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.OverlayActivity;
import com.elletor.videoeditor.screenrecorder.activity.ScreenshotActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AudioEncodeConfig;
import unnamed.DisplayInfo;
import unnamed.EventBusUtils;
import unnamed.PermissionUtils;
import unnamed.RecordPrefs;
import unnamed.ScreenRecorder;
import unnamed.ShakeDetector;
import unnamed.ShakeListener;
import unnamed.StorageDirs;
import unnamed.StringUtils;
import unnamed.TimeRange;
import unnamed.ToastHelper;
import unnamed.VideoEncodeConfig;

public class MediaRecorderService extends Service implements ShakeListener {
    /**
     * Set only after recorder.start() returns in startProjection, and cleared by resetState;
     * isRecording needs both this flag and projectionReady.
     */
    private static boolean recording;

    /**
     * Cleared before the recorder starts and set by the recorder's onStart callback, so
     * isRecording stays false until the recorder reports that it has begun.
     */
    private static boolean projectionReady;

    /**
     * False only while paused; resetState and a successful start or resume set it back to true.
     */
    private static boolean recordingActive = true;

    /**
     * The consent intent and result code carried by the startRecording extras; startProjection
     * passes them to getMediaProjection.
     */
    private Intent projectionData;

    private int resultCode;

    private String outputPath;

    private Size videoSize;

    private ScreenRecorder recorder;

    private MediaProjection mediaProjection;

    /**
     * startForeground and notify both use this id, so the idle and running panels replace each
     * other instead of stacking.
     */
    private int notificationId = 2;

    /**
     * startTime is the wall-clock start of the current running stretch and elapsedTime is the sum
     * of earlier stretches. For example, starting at 0 s and pausing at 10 s gives elapsedTime
     * 10000, and resuming at 15 s resets startTime to the 15 s mark.
     */
    private long startTime;

    private long elapsedTime = 0L;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * recorder callbacks use it to run notification and activity work on that thread.
     */
    private final Handler handler = new Handler();

    private NotificationManager notificationManager;

    private ScreenBroadcastReceiver screenReceiver;

    private ShakeDetector shakeDetector;

    private ProjectionCallback projectionCallback;

    /**
     * START_FOREGROUND matches no case in onStartCommand, so it falls to the default case: it only
     * brings the service up and reposts the idle panel.
     */
    public static void launchForeground(Context context) {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.setAction("com.elletor.videoeditor.screenrecorder.START_FOREGROUND");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The capture consent result travels as two extras until initRecording reads it back.
     */
    public static void startRecording(Context context, Intent data, int resultCode) {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.setAction("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_START");
        intent.putExtra("extra_data_result", data);
        intent.putExtra("extra_intent_result", resultCode);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stopRecording(Context context) {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.setAction("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_STOP");
        ContextCompat.startForegroundService(context, intent);
    }

    public static void pauseRecording(Context context) {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.setAction("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_PAUSE");
        ContextCompat.startForegroundService(context, intent);
    }

    public static void resumeRecording(Context context) {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.setAction("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_RESUME");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Returns early when the service is not running, so changing the shake setting never starts
     * the service just to update the detector.
     */
    public static void toggleShakeDetector(Context context, boolean add) {
        if (!ServiceHelper.isServiceRunning(context, MediaRecorderService.class)) {
            return;
        }
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.setAction(add ? "com.elletor.videoeditor.screenrecorder.START_SHAKE_DETECTOR"
                : "com.elletor.videoeditor.screenrecorder.STOP_SHAKE_DETECTOR");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Stays false from the start request until the recorder reports onStart, even though a
     * recording is already being set up.
     */
    public static boolean isRecording() {
        return recording && projectionReady;
    }

    public static boolean isActive() {
        return recordingActive;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ensureNotificationManager();
        // startForeground is called at once with the idle panel, because a service launched
        // through startForegroundService must enter the foreground promptly.
        showForegroundNotification();

        // The screen-off receiver is registered for the whole life of the service and removed in
        // onDestroy.
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an empty action or an unknown action all end with the idle panel reposted
        // through startForeground.
        boolean repostIdleNotification = false;
        if (intent == null) {
            repostIdleNotification = true;
        } else {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                repostIdleNotification = true;
            } else {
                switch (action) {
                    // The exit button on the idle panel sends this action; it hides the floating
                    // recorder, screenshot and camera services before stopping this service.
                    case "com.elletor.videoeditor.screenrecorder.STOP_FOREGROUND":
                        FloatingRecorderService.setShown(this, false);
                        FloatingScreenshotService.setVisible(this, false);
                        FloatingCameraService.setFloatingCameraShown(this, false);
                        stopRecorderService();
                    break;
                    case "com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_PAUSE":
                        // The running panel is rebuilt after pause or resume whether or not the
                        // recorder accepted the call.
                        pauseRecorder();
                        sendNotification(buildRunningNotification(false).build());
                    break;
                    case "com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_RESUME":
                        resumeRecorder();
                        sendNotification(buildRunningNotification(true).build());
                    break;
                    case "com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_START":
                    {
                        // A second start during a recording does nothing, apart from a toast while
                        // the recorder has not yet reported onStart.
                        if (recording) {
                            if (!projectionReady) {
                                ToastHelper.showToast(this, R.string.toast_init_recorder);
                            }
                        } else {
                            // initRecording runs on a later pass of the main loop through a new
                            // Handler, after onStartCommand has returned.
                            new Handler().post(() -> initRecording(intent));
                        }
                    }
                    break;
                    case "com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_STOP":
                        stopCapture();
                        // After the stop, the idle panel goes back into the foreground at the end
                        // of the method.
                        repostIdleNotification = true;
                        break;
                    case "com.elletor.videoeditor.screenrecorder.START_SHAKE_DETECTOR":
                        createShakeDetector();
                        startShakeDetector();
                        break;
                    case "com.elletor.videoeditor.screenrecorder.STOP_SHAKE_DETECTOR":
                        stopShakeDetector();
                        break;
                    default:
                        repostIdleNotification = true;
                        break;
                }
            }
        }
        if (repostIdleNotification) {
            showForegroundNotification();
        }
        // START_NOT_STICKY means the system does not recreate the service by itself if its process
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * The output path and size are fixed before the projection starts, because startProjection
     * reads both. The shake detector is created last because createShakeDetector checks
     * recording, which startProjection sets.
     */
    private void initRecording(Intent data) {
        // Clears the flag that an earlier screen-off stop left behind for its result screen.
        screenOff = false;
        outputPath = createOutputPath();
        videoSize = computeVideoSize();
        projectionData = data.getParcelableExtra("extra_data_result");
        resultCode = data.getIntExtra("extra_intent_result", -1);
        startProjection();
        createShakeDetector();
        startShakeDetector();
    }

    @Override
    public void onDestroy() {
        stopCapture();
        unregisterScreenReceiver();
        // stopCapture only schedules the stop event 200 ms later; running stoppedEventRunnable
        // here also posts TimeRange(0, 0) at once, while the service is going away.
        stoppedEventRunnable.run();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onShake(int count) {
        // Shakes are ignored when no recording is running; a stop puts the idle panel back.
        if (isRecording()) {
            stopCapture();
            refreshNotification();
        }
    }

    private void createShakeDetector() {
        // Needs the shake-stop preference, an active recording and no existing detector. Once
        // created, the detector is kept, and later calls only start or stop its listening.
        if (!RecordPrefs.isShakeStopRecording(this) || !recording || shakeDetector != null) return;
        shakeDetector = new ShakeDetector(this, this);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {

            try {
                unregisterReceiver(screenReceiver);
            } catch (Throwable ignored) {
            }
        }
    }

    private void startShakeDetector() {
        if (shakeDetector != null) {
            try {
                shakeDetector.startListening();
            } catch (Throwable ignored) {
            }
        }
    }

    private void stopShakeDetector() {
        if (shakeDetector != null) {

            try {
                shakeDetector.stopListening();
            } catch (Throwable ignored) {
            }
        }
    }

    private void stopRecorderService() {
        try {
            // stopForeground(true) removes the notification before stopSelf ends the service.
            stopForeground(true);
            stopSelf();
        } catch (Throwable ignored) {
        }
    }

    private void ensureNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * The three notification methods are synchronized on the service and swallow every failure, so
     * a notification error does not reach the recording code.
     */
    private synchronized void showForegroundNotification() {
        ensureNotificationManager();
        if (notificationManager == null) return;
        try {
            NotificationCompat.Builder builder = buildIdleNotification();
            startForeground(notificationId, builder.build());
        } catch (Throwable ignored) {
        }
    }

    private synchronized void refreshNotification() {
        try {
            // Posts the idle panel with notify under the foreground id, so the service stays in
            // the foreground while the content changes.
            sendNotification(buildIdleNotification().build());
        } catch (Throwable ignored) {
        }
    }

    private synchronized void sendNotification(Notification notification) {
        ensureNotificationManager();
        if (notificationManager == null || notification == null) return;
        try {
            notificationManager.notify(notificationId, notification);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Activity buttons use request codes 1 to 5. Both settings buttons use the same class, action
     * and code 3, so they resolve to one pending intent.
     */
    private PendingIntent buildActivityPendingIntent(Class<?> activityClass, final String action, int requestCode) {
        return PendingIntent.getActivity(this, requestCode, new Intent(this, activityClass).setAction(action).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildServicePendingIntent(final String action) {
        // All service buttons use request code 3; they stay distinct because pending intent
        // matching compares the intent action, and each action differs.
        return PendingIntent.getService(this, 3, new Intent(this, MediaRecorderService.class).setPackage(getPackageName()).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Builder buildIdleNotification() {
        // The idle panel shows notification_view and hides record_view. Record, screenshot,
        // settings and home open activities, and exit sends STOP_FOREGROUND to this service.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_bar);
        contentView.setViewVisibility(R.id.notification_view, View.VISIBLE);
        contentView.setViewVisibility(R.id.record_view, View.GONE);
        contentView.setOnClickPendingIntent(R.id.btn_record, buildActivityPendingIntent(OverlayActivity.class, "com.elletor.videoeditor.screenrecorder.START_RECORDER", 1));
        contentView.setOnClickPendingIntent(R.id.btn_screenshot, buildActivityPendingIntent(ScreenshotActivity.class, "com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT", 2));
        contentView.setOnClickPendingIntent(R.id.btn_video_setting, buildActivityPendingIntent(OverlayActivity.class, "com.elletor.videoeditor.screenrecorder.SHOW_DIALOG_TOOLS", 3));
        contentView.setOnClickPendingIntent(R.id.btn_home, buildActivityPendingIntent(MainActivity.class, "com.elletor.videoeditor.screenrecorder.TAB_VIDEO", 4));
        contentView.setOnClickPendingIntent(R.id.btn_exit, buildServicePendingIntent("com.elletor.videoeditor.screenrecorder.STOP_FOREGROUND"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bundle_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(Color.RED)
                .setCustomContentView(contentView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(false)
                .setOngoing(true);
        // On API 26 and later the channel has to exist before the notification is posted, so it is
        // ensured before the builder is returned.
        ensureNotificationChannel(notificationManager);
        return builder;
    }

    /**
     * running true shows the pause button and false shows resume. Both are hidden below API
     * 24, so there is no pause control there.
     */
    private NotificationCompat.Builder buildRunningNotification(boolean running) {
        boolean supportsPause = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_bar);
        contentView.setViewVisibility(R.id.notification_view, View.GONE);
        contentView.setViewVisibility(R.id.record_view, View.VISIBLE);
        contentView.setViewVisibility(R.id.btn_pause, running && supportsPause ? View.VISIBLE : View.GONE);
        contentView.setViewVisibility(R.id.btn_resume, !running && supportsPause ? View.VISIBLE : View.GONE);
        contentView.setOnClickPendingIntent(R.id.btn_pause, buildServicePendingIntent("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_PAUSE"));
        contentView.setOnClickPendingIntent(R.id.btn_resume, buildServicePendingIntent("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_RESUME"));
        // Stop, settings and home stay clickable whether the panel shows the paused or the running
        // state.
        contentView.setOnClickPendingIntent(R.id.btn_stop, buildServicePendingIntent("com.elletor.videoeditor.screenrecorder.SCREEN_RECORDING_STOP"));
        contentView.setOnClickPendingIntent(R.id.btn_video_setting2, buildActivityPendingIntent(OverlayActivity.class, "com.elletor.videoeditor.screenrecorder.SHOW_DIALOG_TOOLS", 3));
        contentView.setOnClickPendingIntent(R.id.btn_home2, buildActivityPendingIntent(MainActivity.class, "com.elletor.videoeditor.screenrecorder.TAB_VIDEO", 5));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bundle_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(Color.RED)
                .setCustomContentView(contentView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(false)
                .setOngoing(true);
        ensureNotificationChannel(notificationManager);
        return builder;
    }

    private void ensureNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // The channel is created only when it is missing. Once a channel exists, the system
            // keeps the user's settings for it, so changing the values below does not affect
            // devices that already have it.
            NotificationChannel existingChannel = notificationManager.getNotificationChannel("bundle_channel_id");
            if (existingChannel == null) {
                NotificationChannel notificationChannel = new NotificationChannel("bundle_channel_id",
                        "Recorder", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private VirtualDisplay createVirtualDisplay() {
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        // The virtual display matches videoSize in pixels and uses the device density. It is
        // created without a surface and handed to the recorder.
        return mediaProjection.createVirtualDisplay("screen-recorder",
                videoSize.getWidth(), videoSize.getHeight(), screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
    }

    private String createOutputPath() {
        // The name is Recorded_ plus the local year, month, day, hour, minute and second, so two
        // starts within the same second produce the same path.
        String fileName = "Recorded_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        File file = new File(StorageDirs.getNamedStorageDir(this, "SMARTRecorder/Video"), fileName);
        return file.getPath();
    }

    private int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                return display.getRotation();
            }
        }
        // Falls back to ROTATION_0 when the window manager or the default display is unavailable.
        return Surface.ROTATION_0;
    }

    private Size computeVideoSize() {
        int videoWidth = DisplayInfo.getVideoWidth(this);
        int videoHeight = DisplayInfo.getVideoHeight(this, videoWidth);
        int orientation = RecordPrefs.getOrientation(this);
        int displayRotation = getDisplayRotation();
        Size renderSize;
        // Preference 1 keeps the DisplayInfo width and height, 2 swaps them, and any other value
        // follows the rotation. For example, 720 by 1280 at ROTATION_90 gives 1280 by 720 in the
        // default case.
        switch (orientation){
            case 1:
                renderSize = new Size(videoWidth, videoHeight);
                break;
            case 2:
                renderSize = new Size(videoHeight, videoWidth);
                break;
            default:
                // Follow the current display rotation
                if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
                    renderSize = new Size(videoWidth, videoHeight);
                } else {
                    renderSize = new Size(videoHeight, videoWidth);
                }
                break;
        }

        return renderSize;
    }

    private int computeBitRate() {
        int frameRate = RecordPrefs.getFpsValue(this);
        // Pixel count times frame rate times 0.25. For example, 921600 pixels at 30 fps gives
        // 6912000; quality 1 raises that to 10368000, quality 3 lowers it to 4608000, and any
        // other quality leaves it unchanged.
        float bitRate = (DisplayInfo.getPixelCount(this) * frameRate * .25f);
        switch (RecordPrefs.getQuality(this)) {
            case 1:
                bitRate = bitRate * 1.5f;
                break;
            case 3:
                bitRate = bitRate / 1.5f;
                break;
        }
        boolean hasAudio = false;
        // Audio is counted only when the preference asks for it: value 1 also needs RECORD_AUDIO,
        // and value 2 needs API 29 or later.
        switch (RecordPrefs.getRecordAudio(this)) {
            case 1:
                hasAudio = PermissionUtils.hasPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO});
                break;
            case 2:
                hasAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                break;
        }
        if (hasAudio) {
            // Reserve room for the audio buffer in the total bit rate
            AudioEncodeConfig audioConfig = recorder != null ? recorder.getAudioConfig() : null;
            int sampleRate = audioConfig != null ? audioConfig.getSampleRate() : 44100;
            int channelCount = audioConfig != null ? audioConfig.getChannelCount() : 1;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when it cannot compute a size, so a
            // fixed 8192 is added instead. Otherwise three buffers' worth is added; for example, a
            // 4000-byte buffer adds 12000.
            if (bufferSize < 0) {
                bitRate = bitRate + (8 * 1024);
            } else {
                bitRate = bitRate + ((3f * bufferSize));
            }
        }
        return (int) bitRate;
    }

    private void startProjection() {
        try {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // getMediaProjection gives null when the consent result was not RESULT_OK; a null
            // projection or a missing manager goes straight to handleRecordError.
            mediaProjection = projectionManager != null ? projectionManager.getMediaProjection(resultCode, projectionData) : null;
            if (mediaProjection == null) {
                handleRecordError();
                return;
            }
            projectionCallback = new ProjectionCallback();
            // When the projection is stopped from outside the service, ProjectionCallback ends the
            // recording.
            mediaProjection.registerCallback(projectionCallback, null);

            // An existing recorder is reused, since resetState is what drops it after a recording.
            if (recorder == null) {
                recorder = new ScreenRecorder();
            }
            projectionReady = false;
            recorder.setCallback(new ScreenRecorder.Callback() {
                @Override
                public void onStart() {
                    projectionReady = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendNotification(buildRunningNotification(true).build());
                        }
                    });
                }

                @Override
                public void onFrameWritten(long nanos) {
                    // Posts the startTime and elapsedTime of the last start or resume;
                    // QuickScreenRecorderService treats any pair other than (0, 0) as recording.
                    EventBusUtils.post(new TimeRange(startTime, elapsedTime));
                }

                @Override
                public void onError(Throwable throwable) {
                    // A null throwable is handled as a normal end: capture is not stopped again,
                    // but the result screen and the idle panel still follow.
                    if (throwable != null) {
                        stopCapture();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This callback is the only caller of showRecordingResult in the
                            // service.
                            showRecordingResult();
                            refreshNotification();
                        }
                    });
                }
            });
            // Audio is set up only when RECORD_AUDIO is granted. Preference 1 uses the default
            // AudioEncodeConfig, 2 captures media and game playback from this projection on API 29
            // or later, and in every other case no audio config is set.
            if (PermissionUtils.hasPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
                switch (RecordPrefs.getRecordAudio(this)) {
                    case 1:
                        recorder.setAudioConfig(new AudioEncodeConfig.Builder().build());
                    break;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AudioPlaybackCaptureConfiguration captureConfig = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                    .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                    .build();
                            recorder.setAudioConfig(new AudioEncodeConfig.Builder().setCaptureConfiguration(captureConfig).build());
                        }
                    break;
                }
            }
            // computeBitRate runs after the audio config is set, so it can read the recorder's
            // audio settings.
            recorder.setVideoConfig(new VideoEncodeConfig.Builder()
                    .setSize(videoSize.getWidth(), videoSize.getHeight())
                    .setBitRate(computeBitRate())
                    .setFrameRate(RecordPrefs.getFpsValue(this))
                    .build());
            recorder.setPath(outputPath);
            recorder.setVirtualDisplay(createVirtualDisplay());
            recorder.validateConfig();
            recorder.start();

            // These flags are set only once start returns; a throw anywhere above leaves them
            // unset and goes to handleRecordError.
            recording = true;
            recordingActive = true;
            elapsedTime = 0L;
            startTime = System.currentTimeMillis();
        } catch (Throwable e) {
            handleRecordError();
        }
    }

    private void handleRecordError() {
        // Clears the flags and the recorder, releases the projection, puts the idle panel back in
        // the foreground and shows the error toast.
        resetState();
        releaseProjection();
        showForegroundNotification();
        ToastHelper.showToast(this, R.string.toast_record_error);
    }

    private void pauseRecorder() {
        // Pause and resume do nothing unless isRecording holds and a recorder exists; a false
        // return from the recorder leaves all state unchanged.
        if (!isRecording() || recorder == null) return;
        try {
            if (recorder.pause()) {
                recordingActive = false;
                // Adds the stretch since the last start or resume, and the shake detector stops
                // listening for the paused time.
                elapsedTime += (System.currentTimeMillis() - startTime);
                stopShakeDetector();
                ToastHelper.showToast(this, R.string.text_paused_recorder);
            }
        } catch (Throwable ignored) {
        }
    }

    private void resumeRecorder() {
        if (!isRecording() || recorder == null) return;

        try {
            if (recorder.resume()) {
                recordingActive = true;
                startTime = System.currentTimeMillis();
                startShakeDetector();
            }
        } catch (Throwable ignored) {
        }
    }

    private void releaseProjection() {
        if (mediaProjection != null) {
            if (projectionCallback != null) {

                try {
                    // The callback is unregistered before stop, so the projection's onStop does
                    // not call back into stopCapture while the release is under way.
                    mediaProjection.unregisterCallback(projectionCallback);
                } catch (Throwable ignored) {
                }
            }

            try {
                mediaProjection.stop();
            } catch (Throwable ignored) {
            }
            mediaProjection = null;
        }
    }

    private void finishRecording() {
        // Does nothing unless isRecording holds, so a recorder that has not yet reported onStart
        // is not stopped here. resetState runs in the finally block even when stop throws.
        if (isRecording()) {
            try {
                if (recorder != null) {
                    if (StringUtils.isBlank(outputPath)) {
                        // If no path was set, the path is taken from the recorder.
                        outputPath = recorder.getPath();
                    }
                    if (!recorder.isStopped()) {
                        recorder.stop();
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                resetState();
            }
        }
    }

    private void showRecordingResult() {
        // Does nothing when no output path was set.
        if (StringUtils.isBlank(outputPath)) return;

        try {
            File f = new File(outputPath);
            if (f.exists()) {
                // Files under 20 KB are discarded as failed recordings
                if (f.length() < (20 * 1024)) {
                    deleteFileQuietly(f);
                } else {
                    Intent intent = new Intent(this, OverlayActivity.class);
                    intent.setAction("com.elletor.videoeditor.screenrecorder.COMPLETED_RECORDER");
                    intent.putExtra("extra_data_result", outputPath);
                    intent.putExtra("extra_screen_state", screenOff);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // The finished toast appears for both kept and deleted files, but not when the
                // file is missing.
                ToastHelper.showToast(this, R.string.toast_finished_recording);
            }
        } catch (Throwable ignored) {
        }

    }

    private void deleteFileQuietly(File f) {
        try {
            if (f != null) {
                f.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    private void stopCapture() {
        // The recorder is finished before the projection is released, and the stop event goes out
        // 200 ms later from the handler.
        finishRecording();
        releaseProjection();
        stopShakeDetector();
        handler.postDelayed(stoppedEventRunnable, 200);
    }

    private final Runnable stoppedEventRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            // TimeRange(0, 0) is the stop signal that QuickScreenRecorderService uses to reset its
            // tile.
            EventBusUtils.post(new TimeRange(0, 0));
        }
    };

    private void resetState() {
        // Drops the recorder so the next startProjection builds a new one, and returns every flag
        // to its idle value.
        recorder = null;
        projectionReady = false;
        recording = false;
        recordingActive = true;
    }

    /**
     * Runs when the projection stops from outside the service, stops capture and shows the idle
     * panel.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            stopCapture();
            refreshNotification();
        }
    }


    /**
     * Set by screenOffRunnable, cleared by initRecording, and passed to the result screen as
     * extra_screen_state.
     */
    private boolean screenOff = false;

    private final Runnable screenOffRunnable = new Runnable() {
        @Override
        public void run() {
            // screenOff stays true for the result screen, which is posted after the stop; the
            // next recording clears it.
            screenOff = true;
            // Runs even when nothing is recording; in that case finishRecording does nothing, but
            // the stop event and the idle panel still follow.
            stopCapture();
            refreshNotification();
        }
    };

    /**
     * Registered only for ACTION_SCREEN_OFF. It posts screenOffRunnable to the handler instead of
     * stopping inside onReceive.
     */
    public class ScreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Screen-off events are ignored unless the screen-off-stop preference is on.
            if (!RecordPrefs.isScreenOffStopRecording(context) || TextUtils.isEmpty(action)) return;

            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    handler.post(screenOffRunnable);
                break;
            }
        }
    }

}
