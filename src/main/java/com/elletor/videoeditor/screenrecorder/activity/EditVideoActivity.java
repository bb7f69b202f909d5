/*
 * Runs a one-video editor: it takes a video path from the launching intent, previews it in an
 * ExoPlayer view with two timeline seek bars and a crop frame on top, and offers tool panels
 * picked from a navigation bar. Start-up happens in order: FFmpeg set-up, then the storage
 * permission, then an asynchronous metadata load, then the player and timelines are built and the
 * trim panel is selected. Timeline and panel callbacks write the chosen range and settings into
 * the shared videoInfo. onProcess reads them to build one FFmpeg command, or a chain of them, and
 * hands the work to ExportVideoActivity. A separate AudioPlayer plays picked music in step with
 * the muted video, and the clips list holds the join sequence between two empty entries.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appsupport.cropimage.CropImageOptions;
import androidx.appsupport.cropimage.CropImageView;
import androidx.appsupport.cropimage.CropOverlayView;
import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.activity.AudioPlayer;
import androidx.appsupport.mediapicker.activity.MediaPicker;

import com.android.appsupport.mediatimeline.PlaybackPosition;
import com.android.appsupport.mediatimeline.Segment;
import com.android.appsupport.mediatimeline.TimelineButton;
import com.android.appsupport.mediatimeline.TimelineButtonSeekBar;
import com.android.appsupport.mediatimeline.TimelineSeekBar;
import com.android.appsupport.mediatimeline.TimelineThumbView;
import com.android.appsupport.mediatimeline.TimelineVideoSeekBar;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.ffview.BasePanel;
import com.elletor.videoeditor.screenrecorder.ffview.CapturePanel;
import com.elletor.videoeditor.screenrecorder.ffview.ConcatPanel;
import com.elletor.videoeditor.screenrecorder.ffview.CropPanel;
import com.elletor.videoeditor.screenrecorder.ffview.CutMiddlePanel;
import com.elletor.videoeditor.screenrecorder.ffview.NavigationLayout;
import com.elletor.videoeditor.screenrecorder.ffview.NavigationListener;
import com.elletor.videoeditor.screenrecorder.ffview.RotatePanel;
import com.elletor.videoeditor.screenrecorder.ffview.SlowMotionView;
import com.elletor.videoeditor.screenrecorder.ffview.TrimButtonView;
import com.elletor.videoeditor.screenrecorder.ffview.VideoAddAudioPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityUtils;
import unnamed.AdCallback;
import unnamed.AdNetwork;
import unnamed.AdRenderer;
import unnamed.AppItem;
import unnamed.AppUtils;
import unnamed.CommandUtil;
import unnamed.FfmpegCommand;
import unnamed.FileNames;
import unnamed.LayoutProfile;
import unnamed.ListUtils;
import unnamed.MediaClip;
import unnamed.ParseUtils;
import unnamed.PremiumPreferences;
import unnamed.ProgressAdapter;
import unnamed.StorageDirs;
import unnamed.StringUtils;
import unnamed.ToastHelper;
import unnamed.TrimAudioDialog;
import unnamed.VideoClip;
import unnamed.VideoInfo;

/**
 * Acts as the listener for its own views, the timeline bars, the panels, the join list and the
 * navigation bar. User actions therefore arrive as callbacks on this one object and change the
 * fields below on the main thread.
 */
public class EditVideoActivity extends FFmpegActivity implements View.OnClickListener, View.OnTouchListener,
        TimelineButtonSeekBar.TimelineButtonSeekBarListener, TimelineSeekBar.OnTimelineChangedListener,
        ConcatPanel.ConcatListener, BasePanel.PanelListener, NavigationListener {

    private PlayerView playerView;
    private TimelineButtonSeekBar previewSeekBar;
    private TimelineVideoSeekBar videoSeekBar;
    private View playButton;
    private SimpleExoPlayer player;
    /**
     * True while ExoPlayer reports STATE_IDLE or after a playback error. The touch, timeline and
     * button handlers check it before seeking, so they don't drive a player that has nothing
     * loaded.
     */
    private boolean isPlayerIdle;
    /**
     * Ticks while the video plays. updatePlayButton stops it and clears it, so each play or pause
     * toggle ends the current loop.
     */
    private RepeatingTimer playbackTimer;
    private NavigationLayout navigationLayout;
    private ViewGroup rootView;
    private ScrollView scrollView;
    /**
     * Read from the "extra_output" extra. When true, exports start with request code 5003, so
     * their result goes back to this activity's caller and the editor finishes.
     */
    private boolean isOutputMode;
    /**
     * The clip being edited. Its path comes from the intent and loadAsync fills in its metadata.
     * The seek-bar handlers write its start and end times, which onProcess later reads.
     */
    private final VideoInfo videoInfo = new VideoInfo();
    /**
     * Join sequence for the concat panel. Index 0 and the last index hold empty VideoInfo entries,
     * and the real clips sit between them. With one loaded video the list is [empty, copy, empty].
     * The item callbacks reject indices 0 and size-1, so the empty ends never move.
     */
    private final List<VideoInfo> clips = new ArrayList<>();

    private TimelineThumbView timelineThumbView;
    private CropOverlayView cropOverlayView;

    /**
     * From the "extra_ad" extra, which defaults to true. Decides whether leaving through the back
     * dialog shows an interstitial first.
     */
    private boolean showAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The video path is looked up in three places, in order: the "extra_data_result" string,
        // then the first entry of the "output" list, then getPathFromIntent. If all three are
        // blank, the activity shows a toast and finishes before it inflates any layout.
        Intent intent = getIntent();
        if (null == intent) {
            ToastHelper.showToast(this, R.string.toast_codec_not_supported);
            finish();
            return;
        }

        showAd = intent.getBooleanExtra("extra_ad", true);
        isOutputMode = intent.getBooleanExtra("extra_output", false);
        String data = intent.getStringExtra("extra_data_result");
        if (StringUtils.isBlank(data)) {
            ArrayList<String> output = intent.getStringArrayListExtra("output");
            if (output != null && !output.isEmpty()) {
                data = output.get(0);
            } else {
                data = null;
            }
        }
        // anyBlank gets a single element here, so this is the same blank test as above, reached
        // when the "output" list gave nothing either.
        if (StringUtils.anyBlank(new String[]{data})) {
            data = getPathFromIntent(intent);
        }
        if (StringUtils.anyBlank(new String[]{data})) {
            ToastHelper.showToast(this, R.string.toast_codec_not_supported);
            finish();
            return;
        }
        videoInfo.setPath(data);

        setContentView(R.layout.activity_edit_video);

        playerView = findViewById(R.id.video_view);
        previewSeekBar = findViewById(R.id.mtl_button_preview);
        videoSeekBar = findViewById(R.id.video_seek_bar);
        playButton = findViewById(R.id.exo_play_button);
        navigationLayout = findViewById(R.id.navigation_view);
        rootView = findViewById(R.id.root_view);
        timelineThumbView = findViewById(R.id.time_line_view);
        cropOverlayView = findViewById(R.id.crop_overlay_view);

        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);

        navigationLayout.setNavigationListener(this);

        View playerControllerView = findViewById(R.id.exo_controller_view);
        // Touches on the controller overlay go to onTouch, which toggles play and pause itself.
        playerControllerView.setOnTouchListener(this);

        CropImageOptions options = new CropImageOptions();
        options.h = false;
        options.k = 0;
        options.d = CropImageView.c.ON;
        // The crop frame stays hidden until the crop panel is selected; showActionView makes it
        // visible.
        cropOverlayView.setInitialAttributeValues(options);
        cropOverlayView.setCropWindowChangeListener(cropWindowChangeListener);
        cropOverlayView.setVisibility(View.INVISIBLE);

        // Ads load only for non-premium users; for premium users the container is left empty.
        if (!PremiumPreferences.isPremium(this)) {
            FrameAdLayout adLayout = findViewById(R.id.container_view);
            AdRenderer.renderNative(this, adLayout.getTemplateView(), true, null, null);
            loadNativeAdSimple(adLayout.getMonetizeView(), null);
        }

        // Starts the set-up chain. onFfmpegReady asks for storage permissions, and
        // onPermissionGranted then loads the metadata and builds the player.
        initFfmpeg();
    }

    /**
     * Left empty. Panel buttons reach this activity through onAction and onProcess instead.
     */
    @Override
    public void onClick(View view) {
        // must be overridden
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN toggles playback. Returning false leaves the event unconsumed, so the
        // view's own touch handling still runs.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isPlayerIdle) {
                ToastHelper.showToast(this, R.string.toast_codec_not_supported);
                return false;
            }
            if (player != null) {
                // The new state is the opposite of the current one. When play resumes at or past
                // the range end, both players first step back one second. With a range end of
                // 30000 ms they restart from 29000 ms instead of stopping again on the next tick.
                boolean playWhenReady = !player.getPlayWhenReady();
                if (playWhenReady) {
                    if (player.getCurrentPosition() >= videoSeekBar.getEndMs()) {
                        player.seekTo(videoSeekBar.getEndMs() - 1000L);
                        musicPlayer.seekTo(videoSeekBar.getEndMs() - 1000L);
                    }
                }
                player.setPlayWhenReady(playWhenReady);
                // updatePlayButton stops any earlier timer before the new one is created below, so
                // only one tick loop runs at a time.
                updatePlayButton();
                if (playWhenReady) {
                    musicPlayer.start();
                } else {
                    musicPlayer.pause();
                }
                if (player.getPlayWhenReady()) {
                    playbackTimer = new RepeatingTimer();
                    playbackTimer.setListener(new RepeatingTimer.TickListener() {
                        ArrayList<Segment> segments;

                        @Override
                        public void onTick() {
                            if (null == player)
                                return;
                            long playbackPos = player.getCurrentPosition();
                            segments = videoSeekBar.getSegments();
                            // No skipping happens while the user drags the bar. Otherwise, a
                            // playhead inside a marked segment jumps both players to that
                            // segment's end. At 12500 ms, inside a segment from 10000 to 15000,
                            // the video carries on from 15000, so cut parts are skipped in the
                            // preview.
                            if (!videoSeekBar.isMoving() && segments.size() > 0) {
                                for (Segment segment : segments) {
                                    if (playbackPos >= segment.getStart() && playbackPos <= segment.getEnd()) {
                                        long newPositionMs = segment.getEnd();
                                        player.seekTo(newPositionMs);
                                        videoSeekBar.setPositionMs(newPositionMs);
                                        musicPlayer.seekTo(newPositionMs);
                                        return;
                                    }
                                }
                            }
                            // Reaching the range end rewinds both players and the bar to the range
                            // start and pauses. The pause also stops this timer through
                            // updatePlayButton.
                            if (playbackPos >= videoSeekBar.getEndMs()) {
                                videoSeekBar.setPositionMs(videoSeekBar.getStartMs());
                                player.seekTo(videoSeekBar.getStartMs());
                                player.setPlayWhenReady(false);
                                updatePlayButton();
                                musicPlayer.pause();
                                musicPlayer.seekTo(videoSeekBar.getStartMs());
                            } else {
                                videoSeekBar.setPositionMs(playbackPos);
                            }
                        }
                    });
                    playbackTimer.start();
                }
            }
        }
        return false;
    }

    /**
     * Each change to the crop frame converts the frame to video pixels with getCropRect and shows
     * that size on the crop panel. It is also called directly with false to refresh the numbers
     * after the panel is created or after the square toggle changes.
     */
    private CropOverlayView.a cropWindowChangeListener = new CropOverlayView.a() {
        @Override
        public void a(boolean inProgress) {
            if (cropPanel != null) {
                Rect rect = getCropRect();
                cropPanel.setCropSize(rect.width(), rect.height());
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses both players so no sound keeps playing while the activity is paused. Any error
        // from a half-released player is ignored.
        if (null != player) {
            try {
                player.setPlayWhenReady(false);
                musicPlayer.pause();
                updatePlayButton();
            } catch (Throwable e) {
                // do nothing
            }
        }
        // The music trim dialog has its own preview playback, so it is paused separately.
        if (trimAudioDialog != null) {
            trimAudioDialog.pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees ExoPlayer and the music player and resets the aspect listener before the activity
        // goes away.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation. The leave choice is on the negative button and closes
        // through MediaPicker.close, after an interstitial when showAd is true. Cancel only
        // dismisses the dialog.
        new WeakAlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).
                setTitle(R.string.dialog_title_leave_ffmpeg)
                .setMessage(R.string.dialog_message_leave_editing)
                .setNegativeButton(R.string.dialog_button_leave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (showAd) {
                                    loadInterstitial(new AdCallback() {
                                        @Override
                                        public void onAdClosed(AdNetwork network) {
                                            MediaPicker.close(EditVideoActivity.this);
                                        }
                                    });
                                } else {
                                    MediaPicker.close(EditVideoActivity.this);
                                }
                            }
                        }
                ).setPositiveButton(R.string.dialog_button_cancel, null).show();
    }

    @Override
    protected void onFfmpegReady() {
        // Permissions are requested only after FFmpeg is ready, so metadata loading never begins
        // before commands can run.
        checkStoragePermissions();
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // loadAsync may call run off the main thread. In that case the task posts itself again
        // with runOnUiThread, and the Looper check passes on the second call. A video that is
        // invalid, has a blank path or has a duration of zero or less is rejected with a toast,
        // and the picker closes.
        videoInfo.loadAsync(new VideoInfo.Task() {
            @Override
            public void run() {
                if (ActivityUtils.isFinishing(EditVideoActivity.this))
                    return;
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (videoInfo.isInvalid() || StringUtils.isBlank(videoInfo.getPath()) || videoInfo.getDuration() <= 0) {
                        ToastHelper.showToast(EditVideoActivity.this, R.string.toast_codec_not_supported);
                        MediaPicker.close(EditVideoActivity.this);
                        return;
                    }
                    // Seeds the join list with a copy of the video between two empty entries. The
                    // copy is separate from videoInfo, so edits reach it only through
                    // onSelectionChanged or the join export.
                    clips.add(new VideoInfo());
                    clips.add(videoInfo.copy());
                    clips.add(new VideoInfo());
                    setupTimelines();

                    // Opens the trim panel as the first tool. A previous index of -1 differs from
                    // 0, so the equality guard near the end of onNavigationItemClick lets the call
                    // through.
                    onNavigationItemClick(navigationLayout, -1, 0, R.drawable.ic_action_trim_video);
                } else {
                    runOnUiThread(this);
                }
            }
        });
    }

    private void setupTimelines() {
        // initPlayer prepares the file at videoInfo's path. That makes setupTimelines the way a
        // different clip is loaded after releasePlayer.
        initPlayer();
        player.seekTo(videoInfo.getStartTime());

        timelineThumbView.setVideoPath(videoInfo.getPath());

        // The preview bar spans the whole video and carries the start and end buttons. The video
        // bar carries the selected range, the cut segments (at most three) and the playhead. Both
        // bars report back to this activity.
        previewSeekBar.setColorRes(R.color.unselected_color, R.color.selected_color);
        previewSeekBar.setMinDurationMs(videoInfo.getMinDuration());
        previewSeekBar.setMaxDurationMs(videoInfo.getDuration());
        previewSeekBar.setTimeMs(videoInfo.getStartTime(), videoInfo.getEndTime());
        previewSeekBar.setOnTimelineChanged(this);

        videoSeekBar.setMinRangeDurationMs(videoInfo.getMinDuration());
        videoSeekBar.setTotalDurationMs(videoInfo.getDuration());
        videoSeekBar.setTimeMs(videoInfo.getStartTime(), videoInfo.getEndTime(), true);
        videoSeekBar.setPositionMs(videoInfo.getStartTime());
        videoSeekBar.setMaxSegmentSize(3);
        videoSeekBar.setOnTimelineChanged(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ActivityUtils.isFinishing(this))
            return;
        // 5002 is the music picker opened from onAudioAction. The picked file opens the trim
        // dialog if it exists. If building or showing the dialog throws, the file is loaded
        // untrimmed instead.
        if (requestCode == 5002) {
            ArrayList<String> outputPaths = data != null ? data.getStringArrayListExtra("output") : null;
            String outPath = ListUtils.isNotEmpty(outputPaths) ? outputPaths.get(0) : null;
            if (!StringUtils.isBlank(outPath)) {
                File outFile = new File(outPath);
                try {
                    if (outFile.exists())
                        extractAudio(outFile);
                } catch (Throwable e) {
                    String name = outFile.getName();
                    showVideo(outFile, name);
                }
            }
        } else if (requestCode == 5003) {
            // The export screen returns the saved file's Uri; without it the export was left or
            // failed.
            setResult(data != null && data.getData() != null ? RESULT_OK : RESULT_CANCELED, data);
            finish();
        } else if (requestCode == 5004) {
            ArrayList<String> outputPaths = data != null ? data.getStringArrayListExtra("output") : null;
            String outPath = ListUtils.isNotEmpty(outputPaths) ? outputPaths.get(0) : null;
            if (!StringUtils.isBlank(outPath) && new File(outPath).exists()) {
                VideoInfo newInfo = new VideoInfo(outPath);
                newInfo.loadAsync(new VideoInfo.Task(newInfo) {
                    @Override
                    public void run() {
                        if (ActivityUtils.isFinishing(EditVideoActivity.this))
                            return;
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            if (video.isInvalid()) {
                                ToastHelper.showToast(EditVideoActivity.this, R.string.toast_codec_not_supported);
                                return;
                            }
                            if (concatVideoPanel != null) {
                                // When getPendingAction() returns 1, the clip goes to index 1, the
                                // first real slot. Otherwise it goes to size-1, just before the
                                // trailing empty entry. With clips [empty, A, empty] that is index
                                // 2, giving [empty, A, new, empty].
                                int addIndex = concatVideoPanel.getPendingAction() != 1 ?
                                        clips.size() - 1 : 1;
                                concatVideoPanel.addItem(video.getPath());
                                clips.add(addIndex, video);
                            }
                        } else {
                            runOnUiThread(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * A new dialog is created for each picked music file and kept here so onPause can pause its
     * preview.
     */
    private TrimAudioDialog trimAudioDialog;
    /**
     * Stays false until a music trim finishes.
     */
    private boolean musicLongerThanVideo;

    private void extractAudio(File inputFile) {
        trimAudioDialog = new TrimAudioDialog(this, inputFile, videoInfo.getDuration()) {
            @Override
            public void onTrimStart() {
                // Both this callback and the error path load the picked file unchanged. The
                // trimmed result replaces it only when the FFmpeg run succeeds.
                showVideo(inputFile, inputFile.getName());
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                onTrimStart();
                return super.onError(mediaPlayer, what, extra);
            }

            @Override
            public void onTrimEnd() {
                // musicLongerThanVideo is later passed to the merge and mix commands.
                musicLongerThanVideo = isOverLimit();

                long start = getSelectionStartMs();
                long end = getSelectionEndMs();
                long duration = getSelectionDurationMs();
                boolean mergeSelection = isTrimChecked();
                // The temporary output keeps the music file's extension and always uses the same
                // cache name, so each trim overwrites the one before.
                String tempFilePath = "a-tmp0." + FileNames.getExtension(inputFile.getName());
                File tempFile = new File(getCacheDir(), tempFilePath);
                // Without the check box, only the selection is converted. If isSeekReady is false,
                // the untouched file is used and no FFmpeg run starts.
                if (!mergeSelection) {
                    if (!isSeekReady()) {
                        onTrimStart();
                        return;
                    }
                    FfmpegCommand command = CommandUtil.buildConvertCommand(inputFile.getPath(),
                            new MediaClip(start, end), true, tempFile.getPath());
                    runFfmpegCommand(command, inputFile, tempFile);
                } else {
                    long coveredDuration = 0L;
                    long videoDuration = videoInfo.getDuration();
                    // Each pass appends one copy of the selection until the copies cover the
                    // video. With a 25000 ms video and a selection from 2000 to 12000 (10000 ms),
                    // div is 3 and coveredDuration runs 10000, 20000, 30000. The third pass overshoots
                    // by 5000, so its end becomes 12000 - 5000 + 1000 = 8000. The list then totals
                    // 26000 ms, which the trimmed concat cuts back to the video's 25000.
                    int div = (int) (videoDuration / duration) + 1;
                    List<MediaClip> audioClips = new ArrayList<>();
                    // repeat the selection until it covers the whole video
                    for (int i = 0; i < div; i++) {
                        coveredDuration += (end - start);
                        long end2 = coveredDuration > videoDuration ? end - (coveredDuration - videoDuration) + 1000L : end;
                        audioClips.add(new MediaClip(inputFile.getPath(), start, end2));
                    }
                    // The repeated clips are written to a concat list file. If writing left no
                    // file, a command that takes the clips directly is used instead. Either way,
                    // runFfmpegCommand loads the result.
                    File textFile = new File(getCacheDir(), "a-concat.txt");
                    CommandUtil.writeConcatListFile(audioClips, textFile.getPath());
                    if (textFile.exists()) {
                        FfmpegCommand command = CommandUtil.buildTrimmedConcatCommand(
                                textFile.getPath(), (int) videoDuration, tempFile.getPath());
                        runFfmpegCommand(command, inputFile, tempFile);
                    } else {
                        FfmpegCommand command = CommandUtil.buildAudioConcatCommand(audioClips, tempFile.getPath());
                        runFfmpegCommand(command, inputFile, tempFile);
                    }
                }
            }
        };
        trimAudioDialog.showDialog();
    }

    private void runFfmpegCommand(FfmpegCommand command, File sourceFile, File tempFile) {
        // onStart shows progress on the audio panel. Success loads the temporary file and failure
        // falls back to the source file. Both use the source file's name, so the panel title stays
        // the same.
        runCommand(command.getCommand(), new ProgressAdapter() {
            @Override
            public void onStart() {
                if (audioPanel != null)
                    audioPanel.showProgress();
            }

            @Override
            public void onSuccess(String output) {
                showVideo(tempFile, sourceFile.getName());
            }

            @Override
            public void onError(String output) {
                showVideo(sourceFile, sourceFile.getName());
            }
        });
    }

    /**
     * The music chosen in the add-music panel, trimmed or not. Null means no music, which
     * onProcess treats as a volume-only edit.
     */
    private File audioFile;
    /**
     * Plays the music next to the muted video. The play, pause and seek handlers in this class
     * mirror most ExoPlayer moves onto it.
     */
    private final AudioPlayer musicPlayer = new AudioPlayer();

    private void showVideo(File file, String name) {
        // Nothing is loaded when the audio panel was never opened or the activity is finishing.
        if (audioPanel != null && !ActivityUtils.isFinishing(this)) {
            audioPanel.showTitle(name);
            audioFile = file;
            String filePath = file.getPath();
            // Once the music is prepared, it jumps to the video's current position so the two
            // start in step.
            musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // mute video player
                    player.setVolume(0);
                    musicPlayer.seekTo(player.getCurrentPosition());
                }
            });
            musicPlayer.open(filePath, false, false);
        }
    }

    /**
     * sliderType 1 moves the start on the preview bar and in videoInfo, and 4 does the same for
     * the end. Any other value changes nothing.
     */
    private void applyTimelineBound(PlaybackPosition position, int sliderType) {
        if (sliderType == 1) {
            long startPositionMs = position.getStartMs();
            previewSeekBar.setStartPositionMs(startPositionMs);
            videoInfo.setStartTime(startPositionMs);
        } else if (sliderType == 4) {
            long endPositionMs = position.getEndMs();
            previewSeekBar.setEndPositionMs(endPositionMs);
            videoInfo.setEndTime(endPositionMs);
        }
    }

    @Override
    public void onTimelineChanged(PlaybackPosition position, int sliderType, int sliderState) {
        // Types 0 and 3 copy both the start and the end from the position; any other type is
        // passed on as is.
        if (sliderType == 0 ||
                sliderType == 3) {
            applyTimelineBound(position, 1);
            applyTimelineBound(position, 4);
        } else {
            applyTimelineBound(position, sliderType);
        }
        // Seeking is skipped while the player is idle. Any sliderState other than 2 also pauses
        // both players and stops the timer through updatePlayButton, so playback stays paused at
        // the new position.
        if (isPlayerIdle)
            return;
        player.seekTo(position.getPositionMs());
        musicPlayer.seekTo(position.getPositionMs());
        if (sliderState != 2) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
            if (musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
            updatePlayButton();
        }
    }

    @Override
    public void onButtonChanged(TimelineButtonSeekBar seekBar, TimelineButton button, int buttonType) {
        // The button's position becomes the video bar's playhead. Type 0 sets the range start and
        // type 1 the range end, in both the bar and videoInfo. Other types only move the playhead.
        long positionMs = button.getPositionMs();
        videoSeekBar.setPositionMs(positionMs);
        switch (buttonType) {
            case 0:
                videoSeekBar.setStartMs(positionMs);
                videoInfo.setStartTime(positionMs);
                break;
            case 1:
                videoSeekBar.setEndMs(positionMs);
                videoInfo.setEndTime(positionMs);
                break;
            default:
                break;
        }
        // Both players seek and pause only when a playable player exists; the play button is
        // refreshed either way.
        if (player != null && !isPlayerIdle) {
            player.seekTo(positionMs);
            player.setPlayWhenReady(false);
            musicPlayer.pause();
            musicPlayer.seekTo(positionMs);
        }
        updatePlayButton();
    }

    /**
     * Keeps the crop frame matched to the player view across rotations. It remembers the view's
     * measured size the first time each orientation is seen. When the orientation changes, it
     * scales the crop frame between the two sizes and resizes the overlay to match the view.
     */
    private class AspectRatioChangeListener implements
            AspectRatioFrameLayout.AspectRatioListener {

        private Size portraitSize;
        private Size landscapeSize;
        private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

        private void reset() {
            portraitSize = null;
            landscapeSize = null;
            lastOrientation = Configuration.ORIENTATION_UNDEFINED;
        }

        @Override
        public void onAspectRatioUpdated(float targetAspectRatio, float naturalAspectRatio, boolean aspectRatioMismatch) {
            int playerViewWidth = playerView.getMeasuredWidth();
            int playerViewHeight = playerView.getMeasuredHeight();
            Configuration configuration = getResources().getConfiguration();
            boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Only the first size seen in each orientation is kept; reset clears both when the
            // player is released.
            if (landscapeSize == null && isLandscape) {
                landscapeSize = new Size(playerViewWidth, playerViewHeight);
            } else if (portraitSize == null && !isLandscape) {
                portraitSize = new Size(playerViewWidth, playerViewHeight);
            }
            // The block runs once per orientation change, not on every aspect update.
            // lastOrientation starts as ORIENTATION_UNDEFINED, so the first call always runs it.
            if (configuration.orientation != lastOrientation) {
                lastOrientation = configuration.orientation;
                float[] bounds = new float[]{
                        0f, 0f,
                        playerViewWidth, 0f,
                        playerViewWidth, playerViewHeight,
                        0f, playerViewHeight
                };
                // When cropOverlayView.b() is true and both sizes are known, the frame is scaled
                // by the width and height ratios. Moving to landscape with a portrait view of
                // 1080x608 and a landscape view of 1920x1080, both ratios are about 1.78. A frame
                // running from 100 to 500 across then becomes about 178 to 889.
                if (cropOverlayView.b() && portraitSize != null && landscapeSize != null) {
                    cropOverlayView.setBounds(bounds, playerViewWidth, playerViewHeight);
                    float ratioX = isLandscape
                            ? (float) landscapeSize.getWidth() / (float) portraitSize.getWidth()
                            : (float) portraitSize.getWidth() / (float) landscapeSize.getWidth();
                    float ratioY = isLandscape
                            ? (float) landscapeSize.getHeight() / (float) portraitSize.getHeight()
                            : (float) portraitSize.getHeight() / (float) landscapeSize.getHeight();

                    RectF cropWindowRect = cropOverlayView.getCropWindowRect();

                    cropWindowRect.left *= ratioX;
                    cropWindowRect.right *= ratioX;
                    cropWindowRect.top *= ratioY;
                    cropWindowRect.bottom *= ratioY;
                    RectF croppedRect;
                    // A scaled frame wider or taller than the view falls back to the whole view.
                    if (cropWindowRect.width() > playerViewWidth || cropWindowRect.height() > playerViewHeight) {
                        croppedRect = new RectF(0, 0, playerViewWidth, playerViewHeight);
                    } else {
                        croppedRect = cropWindowRect;
                    }
                    cropOverlayView.setCropWindowRect(croppedRect);
                } else {
                    // When b() is false or a size is still unknown, the frame is reset to cover
                    // the whole view.
                    cropOverlayView.setBounds(bounds, playerViewWidth, playerViewHeight);
                    cropOverlayView.setCropWindowRect(new RectF(0, 0, playerViewWidth, playerViewHeight));
                }
                // The frame is limited to the view size with a 1 by 1 minimum, and the overlay is
                // resized and centered to cover the player view exactly.
                cropOverlayView.setMaxCropResultSize(playerViewWidth, playerViewHeight);
                cropOverlayView.setCropWindowLimits(playerViewWidth, playerViewHeight, 1, 1);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cropOverlayView.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = playerViewWidth;
                layoutParams.height = playerViewHeight;
                cropOverlayView.requestLayout();
            }
        }
    }

    /**
     * One instance lives as long as the activity, so its saved sizes survive player rebuilds until
     * releasePlayer resets them.
     */
    private final AspectRatioChangeListener aspectRatioListener = new AspectRatioChangeListener();

    private void initPlayer() {
        // The player and its listeners are built only once. Later calls reuse the player and just
        // prepare a new source from videoInfo's current path, left paused.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        if (null == player) {
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // isPlayerIdle follows STATE_IDLE. An error forces it to true until a later
                    // state change clears it.
                    isPlayerIdle = (playbackState == SimpleExoPlayer.STATE_IDLE);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    isPlayerIdle = true;
                }
            });
            player.addVideoListener(new VideoListener() {

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    // The reported video size becomes videoInfo's display size, which getCropRect
                    // and the crop export use as the pixel range.
                    videoInfo.setDisplayWidth(width);
                    videoInfo.setDisplayHeight(height);
                }

                @Override
                public void onRenderedFirstFrame() {
                }
            });
        }
        playerView.setAspectRatioListener(aspectRatioListener);
        playerView.setPlayer(player);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exo-player"))).
                createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(videoInfo.getPath()))));
        player.prepare(mediaSource);
        player.setPlayWhenReady(false);
        updatePlayButton();
    }

    /**
     * Release errors are ignored, and the field is set to null so initPlayer builds a new player
     * next time. The aspect listener is reset so crop sizing is measured again, and the music
     * player is released too.
     */
    protected void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Throwable e) {
                // do nothing
            }
            player = null;
        }
        aspectRatioListener.reset();
        musicPlayer.release();
        updatePlayButton();
    }

    /**
     * Stopping the timer here ties the tick loop to this call: onTouch starts a new timer only
     * after calling it, and the pause paths in this class call it. The button is hidden while
     * playing and shown while paused.
     */
    protected void updatePlayButton() {
        try {
            if (playbackTimer != null) {
                playbackTimer.stop();
                playbackTimer = null;
            }
            if (player != null && playButton != null) {
                playButton.setVisibility(player.getPlayWhenReady() ? View.GONE : View.VISIBLE);
            }
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * Converts the overlay frame to video pixels. Each edge becomes a percentage of the overlay's
     * measured width or height, and ParseUtils.percentToValue maps that onto the range 0 to the
     * display width or height. A left edge at 135 in a 540-wide overlay gives 25 percent.
     */
    private Rect getCropRect() {
        float maxWidth = cropOverlayView.getMeasuredWidth();
        float maxHeight = cropOverlayView.getMeasuredHeight();
        RectF rectF = cropOverlayView.getCropRect0();
        Rect rect = new Rect();
        rect.left = (int) ParseUtils.percentToValue(100f * (rectF.left / maxWidth), 0, videoInfo.getDisplayWidth());
        rect.top = (int) ParseUtils.percentToValue(100f * (rectF.top / maxHeight), 0, videoInfo.getDisplayHeight());
        rect.right = (int) ParseUtils.percentToValue(100f * (rectF.right / maxWidth), 0, videoInfo.getDisplayWidth());
        rect.bottom = (int) ParseUtils.percentToValue(100f * (rectF.bottom / maxHeight), 0, videoInfo.getDisplayHeight());
        // When cropOverlayView.d() is true, the difference is added toward the side that has room.
        // For a 400x300 rectangle with top 50, delta is 100; 50 minus 100 is below 0, so the
        // bottom moves down to make 400x400. When the height is the longer side, delta is negative
        // and the left edge moves left, or the right edge moves right if the left would pass 0.
        if (cropOverlayView.d()) {
            // grow the shorter side so the crop stays square
            float delta = rect.width() - rect.height();
            if (delta > 1f) {
                if (rect.top - delta < 0) {
                    rect.bottom += delta;
                } else {
                    rect.top -= delta;
                }
            } else {
                if (rect.left + delta < 0) {
                    rect.right -= delta;
                } else {
                    rect.left += delta;
                }
            }
        }
        return rect;
    }

    /**
     * Each panel is created on first selection and then reused, so it survives tool switches.
     * resetAction clears the parts of its state that it knows about.
     */
    private VideoAddAudioPanel audioPanel;
    private CropPanel cropPanel;
    private SlowMotionView slowMotionPanel;
    private ConcatPanel concatVideoPanel;
    private BasePanel cutPanel;
    private BasePanel trimPanel;
    private BasePanel capturePanel;
    private BasePanel rotatePanel;

    @Override
    public void onNavigationItemClick(NavigationLayout layout, int lastSelectedIndex, int newSelectedIndex, int itemId) {
        // view stays null for unknown ids, and showView is false for the promo item. In both cases
        // the method returns after any side effects, without switching panels.
        View view = null;
        boolean showView = true;

        switch (itemId) {
            case R.drawable.ic_action_cut_middle:
                if (cutPanel == null) {
                    cutPanel = new CutMiddlePanel(getLayoutInflater(), rootView, this);
                }
                view = cutPanel.getRootView();
                break;
            // Created with the video's hasAudio value and updated on each selection, because
            // choosing another join clip can change that value.
            case R.drawable.ic_action_concat_audio:
                if (audioPanel == null) {
                    audioPanel = new VideoAddAudioPanel(getLayoutInflater(), rootView, videoInfo.hasAudio(), this);
                }
                audioPanel.setVideoEnabled(videoInfo.hasAudio());
                view = audioPanel.getRootView();
                break;
            case R.drawable.ic_action_concat_video:
                if (concatVideoPanel == null) {
                    concatVideoPanel = new ConcatPanel(getLayoutInflater(), rootView, this);
                    concatVideoPanel.setConcatListener(this);
                    // Created once with the current path as its first item; later clips arrive
                    // through request 5004.
                    concatVideoPanel.loadItems(videoInfo.getPath());
                }
                view = concatVideoPanel.getRootView();
                break;
            case R.drawable.ic_action_trim_video:
                if (trimPanel == null) {
                    trimPanel = new TrimButtonView(getLayoutInflater(), rootView, this);
                }
                view = trimPanel.getRootView();
                break;
            case R.drawable.ic_camera_enhance_black_24dp:
                if (capturePanel == null) {
                    capturePanel = new CapturePanel(getLayoutInflater(), rootView, this);
                }
                view = capturePanel.getRootView();
                break;
            case R.drawable.ic_crop_black_24dp:
                if (cropPanel == null) {
                    cropPanel = new CropPanel(getLayoutInflater(), rootView, this);
                    // Pushes the current crop size into the new panel right away instead of
                    // waiting for the frame to move.
                    cropWindowChangeListener.a(false);
                }
                view = cropPanel.getRootView();
                break;
            case R.drawable.ic_more_horiz_black_24dp:
                // The promo item launches the configured app if it has a launch intent, and
                // otherwise shows a promo dialog. With no configured package, it shows a
                // coming-soon toast. It never swaps the panel.
                boolean showToast = true;
                LayoutProfile layoutProfile = MainActivity.getLayoutProfile(this, true);
                if (layoutProfile != null) {
                    AppItem sidebarApp = layoutProfile.getVideoPromo();
                    if (sidebarApp != null) {
                        String packageName = sidebarApp.getPackageName();
                        if (!StringUtils.isBlank(packageName)) {
                            if (AppUtils.hasLaunchIntent(this, packageName)) {
                                AppUtils.launchApp(this, packageName);
                            } else {
                                showPromoDialog(sidebarApp, R.layout.dialog_layout_promo_app2);
                            }
                            showToast = false;
                        }
                    }
                }
                if (showToast) {
                    ToastHelper.showToast(this, R.string.toast_coming_soon);
                }
                showView = false;
                break;
            case R.drawable.ic_rotate_90_degrees_ccw_black_24dp:
                if (rotatePanel == null) {
                    rotatePanel = new RotatePanel(getLayoutInflater(), rootView, this);
                }
                view = rotatePanel.getRootView();
                break;
            case R.drawable.ic_slow_motion_video_black_24dp:
                if (slowMotionPanel == null) {
                    slowMotionPanel = new SlowMotionView(getLayoutInflater(), rootView, this);
                }
                view = slowMotionPanel.getRootView();
                break;
        }
        // Choosing the item that is already open, or an item with no panel, changes nothing.
        if (!showView || view == null || newSelectedIndex == lastSelectedIndex)
            return;
        // The switch is immediate when isDiscardChanges is true or when isActionEnabled finds no
        // edit in the open tool. Otherwise the user confirms first, because switching resets that
        // edit.
        if (BasePanel.isDiscardChanges(this) || !isActionEnabled(layout.getItemIdAt(lastSelectedIndex))) {
            showActionView(view, lastSelectedIndex, newSelectedIndex, itemId);
        } else {
            confirmAction(view, lastSelectedIndex, newSelectedIndex, itemId);
        }
    }

    private void confirmAction(View targetView, int oldIndex, int newIndex, int itemId) {
        // show() returns the dialog, so the check box is looked up in its custom layout. The box
        // state is stored through setDiscardChanges, and while it is true later switches skip this
        // dialog. Choosing no stores false.
        CheckBox checkBox = new WeakAlertDialog.Builder(this).setIcon(R.drawable.ic_info_black_24dp).
                setTitle(R.string.dialog_title_discard_changes)
                .setView(R.layout.dialog_layout_confirm_message)
                .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BasePanel.setDiscardChanges(EditVideoActivity.this, false);
                    }
                }).setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showActionView(targetView, oldIndex, newIndex, itemId);
                    }
                }).show().findViewById(R.id.check_box);
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    BasePanel.setDiscardChanges(EditVideoActivity.this, checked);
                }
            });
        }
    }

    private void showActionView(View targetView, int oldIndex, int newIndex, int itemId) {
        try {
            // Both the old and the new tool are reset, clearing ranges, segments and that tool's
            // own state. The new panel then replaces the old one and the scroll view pages down to
            // it. Errors here are ignored.
            resetAction(navigationLayout.getItemIdAt(oldIndex));
            resetAction(itemId);
            navigationLayout.setSelectedIndex(newIndex);
            rootView.removeAllViews();
            rootView.addView(targetView);
            scrollView.pageScroll(View.FOCUS_DOWN);
            if (itemId == R.drawable.ic_crop_black_24dp) {
                cropOverlayView.setVisibility(View.VISIBLE);
            } else {
                cropOverlayView.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            // do nothing
        }
    }

    @Override
    public void onProcess(BasePanel panel, int panelType) {
        // Each panel type sets command, and sometimes duration and outputFile, which the shared
        // launch at the end passes to ExportVideoActivity. Type 2, and type 8 when the clips'
        // audio differs, start their own export and return. A null command shows "No action".
        long duration = videoSeekBar.getRangeDurationMs();
        boolean hasSelection = videoSeekBar.hasSelection();
        MediaClip mediaClip = hasSelection ?
                new MediaClip(videoInfo.getStartTime(), videoInfo.getEndTime()) : null;

        // Default output path; the join branch may replace it with a path whose extension comes
        // from chooseOutputExtension.
        String outputFile = createMediaFile(videoInfo.getPath(), true).getPath();

        FfmpegCommand command = null;

        // Type 7 converts only when the selected range differs from the full duration, so an
        // untouched range ends with "No action".
        if (panelType == 7) {
            if (duration != videoInfo.getDuration()) {
                command = CommandUtil.buildConvertCommand(videoInfo.getPath(), mediaClip, videoInfo.hasAudio(), outputFile);
            }
        } else if (panelType == 6) {
            // Speed 1 builds nothing. Otherwise the expected length is scaled by 1 over the speed:
            // a 10000 ms range becomes 5000 ms at speed 2 and 20000 ms at 0.5. Videos without
            // audio use the video-only speed command.
            if (slowMotionPanel.getSpeed() != 1) {
                duration *= (1f / slowMotionPanel.getSpeed());
                if (videoInfo.hasAudio()) {
                    command = CommandUtil.buildSpeedCommand(videoInfo.getPath(), mediaClip,
                            slowMotionPanel.getSpeed(), outputFile);
                } else {
                    command = CommandUtil.buildVideoSpeedCommand(videoInfo.getPath(), mediaClip,
                            slowMotionPanel.getSpeed(), outputFile);
                }
            }
        } else if (panelType == 5) {
            // Rotation and flips are read from the player view's transform, which
            // onTransformAction sets.
            command = CommandUtil.buildRotateFlipCommand(videoInfo.getPath(), mediaClip, playerView, outputFile);
        } else if (panelType == 4) {
            // One kept segment converts just that span, unless it covers the whole video. Several
            // segments are joined through a concat list file, with the filter command as fallback
            // when no file was written, and duration becomes the sum of their lengths. No kept
            // segments leaves command null.
            ArrayList<Segment> outSegments = videoSeekBar.getOutSegments();
            if (outSegments.size() == 1) {
                Segment segment = outSegments.get(0);
                duration = segment.getLength();
                if (duration != videoInfo.getDuration()) {
                    command = CommandUtil.buildConvertCommand(videoInfo.getPath(), new MediaClip(segment.getStart(),
                            segment.getEnd()), videoInfo.hasAudio(), outputFile);
                }
            } else if (outSegments.size() > 1) {
                duration = 0L;
                List<MediaClip> mediaClips = new ArrayList<>(outSegments.size());
                for (int i = 0; i < outSegments.size(); i++) {
                    Segment segment = outSegments.get(i);
                    mediaClips.add(new MediaClip(videoInfo.getPath(), segment.getStart(), segment.getEnd()));
                    duration += segment.getLength();
                }
                File concatFile = new File(getCacheDir(), "v-concat.txt");
                CommandUtil.writeConcatListFile(mediaClips, concatFile.getPath());
                if (concatFile.exists()) {
                    command = CommandUtil.buildConcatCommand(concatFile.getPath(), outputFile);
                } else {
                    command = CommandUtil.buildConcatFilterCommand(mediaClips,
                            videoInfo.hasAudio(), outputFile);
                }
            }
        } else if (panelType == 1) {
            // Without picked music, only the video's own volume changes, through buildTrimCommand.
            // With music above zero volume, the music replaces the track when the video volume is
            // zero or the video has no audio, and is mixed in otherwise. Music at zero falls back
            // to buildTrimCommand.
            if (audioPanel != null) {
                if (audioFile == null) {
                    command = buildTrimCommand(audioPanel.getVolume(), mediaClip, outputFile);
                } else {
                    if (audioPanel.getMusicVolume() > 0) {
                        if (audioPanel.getVolume() <= 0 || !videoInfo.hasAudio()) {
                            command = CommandUtil.buildMergeCommand(videoInfo.getPath(), audioFile.getPath(),
                                    mediaClip, audioPanel.getMusicVolume(), isUnsupportedDevice(), musicLongerThanVideo, outputFile);
                        } else {
                            command = CommandUtil.buildMixAudioCommand(videoInfo.getPath(), audioFile.getPath(),
                                    mediaClip, audioPanel.getVolume(), audioPanel.getMusicVolume(), musicLongerThanVideo, outputFile);
                        }
                    } else if (audioPanel.getMusicVolume() <= 0) {
                        command = buildTrimCommand(audioPanel.getVolume(), mediaClip, outputFile);
                    }
                }
            }
        } else if (panelType == 2) {
            // Export without a command. The playhead is sent in microseconds, so 2500 ms goes as
            // 2500000. The result comes back as 5003 only in output mode.
            startActivityForResult(new Intent(this, ExportVideoActivity.class)
                            .putExtra("positionUs", videoSeekBar.getPositionMs() * 1000L)
                            .putExtra("input", videoInfo.getPath())
                            .putExtra("out", createMediaFile(videoInfo.getPath(), false).getPath())
                    , this.isOutputMode ? 5003 : 0);
            return;
        } else if (panelType == 3) {
            // Crops only when the rectangle is smaller than the video in width or height; a
            // full-frame rectangle shows "No crop" and stops. An odd size loses one pixel, so a
            // 641-wide rectangle becomes 640.
            Rect rect = getCropRect();
            if (rect.width() < videoInfo.getDisplayWidth() ||
                    rect.height() < videoInfo.getDisplayHeight()) {
                // keep the crop size even
                if (rect.width() % 2 != 0)
                    rect.right--;
                if (rect.height() % 2 != 0)
                    rect.bottom--;
                // The crop rectangle is in display coordinates, which is what ffmpeg crops: it
                // turns a rotated video upright before the filters run.
                command = CommandUtil.buildCropCommand(videoInfo.getPath(), mediaClip, rect, outputFile);
            } else {
                ToastHelper.showToast(this, "No crop");
                return;
            }
        } else if (panelType == 8) {
            // The real clips sit at indices 1 to size-2, so toIndex above 1 means at least two
            // real clips. With [empty, A, B, C, empty], toIndex is 3 and A, B and C are joined. A
            // single clip builds nothing.
            int fromIndex = 1;
            int toIndex = clips.size() - 2;
            if (toIndex > 1) {
                // The open clip's current edits are first copied back into its slot, so its
                // trimmed range counts in the join.
                int selectedIndex = concatVideoPanel.getCurrentIndex();
                if (selectedIndex > 0 && selectedIndex < toIndex + 1) {
                    clips.get(selectedIndex).copyFrom(videoInfo);
                }
                duration = 0L;
                List<VideoClip> videoClips = new ArrayList<>(toIndex);
                for (int i = fromIndex; i < toIndex + 1; i++) {
                    VideoInfo info = clips.get(i);
                    videoClips.add(new VideoClip(info.getPath(),
                            info.getStartTime(), info.getEndTime(),
                            info.getDisplayWidth(), info.getDisplayHeight(), info.getFrameRate(), info.hasAudio()));
                    // duration adds up each clip's selected range.
                    duration += (info.getEndTime() - info.getStartTime());
                }
                // Clips that share one source are cut from it through a concat list, with the
                // filter command as fallback. Clips that pass allHaveSameAudio are joined by one
                // command into the most common container. In every other case, clips without audio
                // get a silent track first.
                if (CommandUtil.allHaveSameSource(videoClips)) {
                    List<MediaClip> mediaClips = new ArrayList<>(toIndex);
                    for (int i = fromIndex; i < toIndex + 1; i++) {
                        VideoInfo info = clips.get(i);
                        mediaClips.add(new MediaClip(info.getPath(), info.getStartTime(), info.getEndTime()));
                    }
                    File concatFile = new File(getCacheDir(), "v-concat.txt");
                    CommandUtil.writeConcatListFile(mediaClips, concatFile.getPath());
                    if (concatFile.exists()) {
                        command = CommandUtil.buildConcatCommand(concatFile.getPath(), outputFile);
                    } else {
                        command = CommandUtil.buildConcatFilterCommand(mediaClips, videoInfo.hasAudio(), outputFile);
                    }
                } else if (CommandUtil.allHaveSameAudio(videoClips)) {
                    outputFile = createVideoFile(chooseOutputExtension(videoClips)).getPath();
                    command = CommandUtil.buildConcatVideosCommand(videoClips, outputFile);
                } else {
                    String outputFilePath = createVideoFile(chooseOutputExtension(videoClips)).getPath();
                    Intent intent = new Intent(this, ExportVideoActivity.class);
                    int stepIndex = 0;
                    File tempDir = StorageDirs.getStorageDir(this);
                    // Each clip without audio gets a step that writes a copy with silent audio
                    // into the storage directory, and its VideoClip is pointed at that copy.
                    // videoClips index i - 1 matches clips index i because the leading empty entry
                    // is skipped.
                    for (int i = fromIndex; i < toIndex + 1; i++) {
                        VideoInfo info = clips.get(i);
                        if (!info.hasAudio()) {
                            String extension = FileNames.getExtension(info.getPath());
                            File temp = new File(tempDir, "v_tmp" + i + "." + extension);
                            String tempPath = temp.getPath();
                            FfmpegCommand ffmpegCommand = CommandUtil.buildSilentAudioCommand(info.getPath(),
                                    null, tempPath);
                            VideoClip clip = videoClips.get(i - 1);
                            clip.setHasAudio(true);
                            clip.setPath(tempPath);
                            // Steps are numbered cmd0, cmd1 and so on, with the join last. If
                            // clips 1 and 3 lack audio, cmd0 and cmd1 add silence and cmd2 joins.
                            intent.putExtra("cmd" + stepIndex++, ffmpegCommand.getCommand());
                        }
                    }
                    FfmpegCommand ffmpegCommand = CommandUtil.buildConcatVideosCommand(videoClips, outputFilePath);
                    intent.putExtra("cmd" + stepIndex, ffmpegCommand.getCommand());
                    intent.putExtra("out", outputFilePath);
                    intent.putExtra("duration", duration);
                    startActivityForResult(intent, isOutputMode ? 5003 : 0);
                    return;
                }
            }
        }

        if (command != null) {
            startActivityForResult(new Intent(this, ExportVideoActivity.class)
                            .putExtra("cmd", command.getCommand())
                            .putExtra("out", outputFile)
                            .putExtra("duration", duration)
                            .putExtra("extra_output", isOutputMode)
                    , isOutputMode ? 5003 : 0);
        } else {
            ToastHelper.showToast(this, "No action");
        }
    }

    /**
     * A volume of zero or below uses buildCopyVideoCommand. A positive volume needs the video to
     * have audio; otherwise null comes back and the caller shows "No action".
     */
    private FfmpegCommand buildTrimCommand(float volume, MediaClip mediaClip, String outputFile) {
        FfmpegCommand command = null;
        if (volume <= 0) {
            command = CommandUtil.buildCopyVideoCommand(videoInfo.getPath(), mediaClip, outputFile);
        } else if (videoInfo.hasAudio()) {
            command = CommandUtil.buildVolumeCommand(videoInfo.getPath(), mediaClip, volume, outputFile);
        }
        return command;
    }

    /**
     * Counts the lowercased file extensions and returns the most frequent one: for mp4, mkv, mkv
     * it returns mkv. A tie keeps whichever key the HashMap yields first. An empty list, or any
     * error, gives "mp4".
     */
    private String chooseOutputExtension(List<VideoClip> videoClips) {
        try {
            String outputFormat = "mp4"; // default format
            int greatestCount = 0;
            Map<String, AtomicInteger> map = new HashMap<>();
            for (VideoClip clip : videoClips) {
                if (TextUtils.isEmpty(clip.getPath()))
                    continue;
                String ext = FileNames.getExtension(clip.getPath()).toLowerCase();
                if (map.containsKey(ext)) {
                    AtomicInteger count = map.get(ext);
                    if (count != null) {
                        count.set(count.get() + 1);
                    }
                } else {
                    map.put(ext, new AtomicInteger(1));
                }
            }
            for (String key : map.keySet()) {
                AtomicInteger count = map.get(key);
                int n = count != null ? count.get() : 0;
                if (n > greatestCount) {
                    outputFormat = key;
                    greatestCount = n;
                }
            }
            return outputFormat;
        } catch (Throwable e) {
            return "mp4"; // default format
        }
    }

    @Override
    public void onAction(BasePanel panel, int panelType, int actionId) {
        // Speed changes apply to the preview at once through the playback parameters. The other
        // types go to their own handlers, and type 8 opens the clip picker.
        if (panelType == 6) {
            player.setPlaybackParameters(new PlaybackParameters(slowMotionPanel.getSpeed()));
        } else if (panelType == 5) {
            onTransformAction(actionId);
        } else if (panelType == 4) {
            onCutAction(actionId);
        } else if (panelType == 1) {
            onAudioAction(actionId);
        } else if (panelType == 3) {
            onCropAction(actionId);
        } else if (panelType == 8) {
            openMediaPicker();
        }
    }

    @Override
    public void onItemRemoved(int index) {
        // Indices 0 and size-1 are the empty ends, so only real clips are removed and other
        // indices are ignored.
        int lastIndex = clips.size() - 1;
        if (index > 0 && index < lastIndex) {
            clips.remove(index);
        }
    }

    @Override
    public void onItemMoved(int fromIndex, int toIndex) {
        int lastIndex = clips.size() - 1;
        // Swaps two real clips; a move that touches either empty end is ignored.
        if (fromIndex > 0 && fromIndex < lastIndex && toIndex > 0 && toIndex < lastIndex) {
            Collections.swap(clips, fromIndex, toIndex);
        }
    }

    @Override
    public void onSelectionChanged(int oldIndex, int newIndex) {
        int lastIndex = clips.size() - 1;
        // Edits to the clip being left are saved into its slot. The chosen clip is then copied
        // into videoInfo, and the player and timelines are rebuilt for it.
        if (oldIndex != newIndex && oldIndex > 0 && oldIndex < lastIndex) {
            clips.get(oldIndex).copyFrom(videoInfo);
        }
        if (newIndex > 0 && newIndex < lastIndex) {
            clips.get(newIndex).copyTo(videoInfo);
            releasePlayer();
            setupTimelines();
        }
    }

    /**
     * Single-choice picker whose result arrives as request 5004.
     */
    private void openMediaPicker() {
        new MediaPicker.Builder().
                setLimit(1).
                setMultiSelect(false).setOptionActivity(CustomOptionPickerActivity.class).
                setPickerActivity(CustomMediaPickerActivity.class).
                start(this, 5004);
    }

    /**
     * Built on the first add-music tap and reused afterwards; its result arrives as request 5002.
     */
    private MediaPicker.Request addMusicPicker;

    private void onCropAction(int actionId) {
        // Flips setFixedAspectRatio according to cropOverlayView.d(), sets the panel highlight to
        // match, and refreshes the size shown on the panel.
        if (actionId == R.id.crop_square) {
            if (cropOverlayView.d()) {
                cropPanel.setCropHighlight(false);
                cropOverlayView.setFixedAspectRatio(false);
            } else {
                cropPanel.setCropHighlight(true);
                cropOverlayView.setFixedAspectRatio(true);
            }
            cropWindowChangeListener.a(false);
        }
    }

    private void onCutAction(int actionId) {
        // Clear drops all segments and resets the bar. Set adds a segment and notifies; when
        // addSegment throws MaxSegmentSizeException, a dialog shows the limit, which
        // setupTimelines sets to 3.
        if (actionId == R.id.btn_clear) {
            videoSeekBar.clearSegments();
            videoSeekBar.resetAll(true);
        } else if (actionId == R.id.btn_set) {
            try {
                videoSeekBar.addSegment();
                videoSeekBar.notifySegments(true);
            } catch (TimelineVideoSeekBar.MaxSegmentSizeException e) {
                new WeakAlertDialog.Builder(this)
                        .setMessage(getString(R.string.dialog_message_max_segment,
                                String.valueOf(videoSeekBar.getMaxSegmentSize())))
                        .setPositiveButton(R.string.dialog_button_ok, null).show();
            }
        }
    }

    private void onTransformAction(int actionId) {
        if (actionId == R.id.btn_rotate_right) {
            // Each tap turns the view by 90 degrees and wraps: 270 plus 90 reaches 360 and becomes
            // 0, and -270 minus 90 becomes 0. A flip inverts the scale's sign, so a second flip
            // restores it.
            float rotation = playerView.getRotation();
            rotation += 90f;
            playerView.setRotation(rotation >= 360f ? 0f : rotation);
        } else if (actionId == R.id.btn_rotate_left) {
            float rotation = playerView.getRotation();
            rotation -= 90f;
            playerView.setRotation(rotation <= -360f ? 0f : rotation);
        } else if (actionId == R.id.btn_flip_horizontal) {
            playerView.setScaleX(-1f * playerView.getScaleX());
        } else if (actionId == R.id.btn_flip_vertical) {
            playerView.setScaleY(-1f * playerView.getScaleY());
        }
    }

    private void onAudioAction(int actionId) {
        // Closing the music clears audioFile and releases the music player. The two volume bars
        // set the video and music volumes live.
        switch (actionId) {
            case R.id.btn_add_music:
                if (addMusicPicker == null) {
                    addMusicPicker = new MediaPicker.Request();
                    addMusicPicker.setLimit(1);
                    addMusicPicker.setOptionActivity(CustomOptionPickerActivity.class);
                    addMusicPicker.setPickerActivity(CustomMediaPickerActivity.class);
                }
                addMusicPicker.start(this, 5002);
                break;
            case R.id.btn_close:
                audioFile = null;
                musicPlayer.release();
                break;
            case R.id.seek1:
                if (audioPanel != null) {
                    player.setVolume(audioPanel.getVolume());
                }
                break;
            case R.id.seek2:
                if (audioPanel != null) {
                    musicPlayer.setVolume(audioPanel.getMusicVolume());
                }
                break;
        }
    }

    /**
     * Reports whether the open tool holds an edit that switching would lose. Any non-zero item
     * counts as edited whenever the video bar has a selection, before the per-tool checks run. The
     * join counts once clips holds more than three entries, which means two or more real clips.
     */
    private boolean isActionEnabled(int itemId) {
        if (itemId != 0 && videoSeekBar.hasSelection())
            return true;
        switch (itemId) {
            case R.drawable.ic_action_cut_middle:
                return videoSeekBar.getSegmentSize() > 0;
            case R.drawable.ic_action_trim_video:
                return videoSeekBar.hasSelection();
            case R.drawable.ic_slow_motion_video_black_24dp:
                return slowMotionPanel.getSpeed() != 1.0f;
            case R.drawable.ic_rotate_90_degrees_ccw_black_24dp:
                return !(playerView.getRotation() == 0 &&
                        playerView.getScaleX() == 1f &&
                        playerView.getScaleY() == 1f);
            case R.drawable.ic_crop_black_24dp:
                RectF rectF = cropOverlayView.getCropWindowRect();
                return rectF.right < playerView.getMeasuredWidth() ||
                        rectF.bottom < playerView.getMeasuredHeight() ||
                        rectF.left > 0 || rectF.top > 0;
            case R.drawable.ic_action_concat_audio:
                return audioFile != null;
            case R.drawable.ic_action_concat_video:
                return clips.size() > 3;
            case R.drawable.ic_camera_enhance_black_24dp:
                return videoSeekBar.getPositionMs() > 0;
            default:
                return false;
        }
    }

    /**
     * Clears the shared timeline state first, then the tool's own state: speed, view transform,
     * crop frame visibility or picked music. Video volume goes back to 1 because showVideo muted
     * it. A playing video is paused and the music is moved to the range start.
     */
    private void resetAction(int itemId) {
        previewSeekBar.resetRange();
        videoSeekBar.clearSegments();
        videoSeekBar.resetAll(true);
        switch (itemId) {
            case R.drawable.ic_slow_motion_video_black_24dp:
                slowMotionPanel.resetSpeed();
                break;
            case R.drawable.ic_rotate_90_degrees_ccw_black_24dp:
                playerView.setScaleX(1f);
                playerView.setScaleY(1f);
                playerView.setRotation(0f);
                break;
            case R.drawable.ic_crop_black_24dp:
                cropOverlayView.setVisibility(View.INVISIBLE);
                break;
            case R.drawable.ic_action_concat_audio:
                if (audioPanel != null) {
                    audioPanel.reset();
                }
                onAudioAction(R.id.btn_close);
                break;
            default:
                break;
        }
        player.setVolume(1f);
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            musicPlayer.pause();
            musicPlayer.seekTo(videoSeekBar.getStartMs());
            updatePlayButton();
        }
    }

}
