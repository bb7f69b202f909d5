/*
 * Produces an export file and then presents it for sharing. onCreate turns the intent into one of
 * four jobs: an already saved file, a single frame grabbed from inputPath, one ffmpeg command, or
 * a chain of up to 50 commands. onFfmpegReady starts the chosen job. Results flow into the
 * ProgressTracker saveListener, and chained commands pass through commandListener, which advances
 * commandIndex after each finished command. On success the result view, preview, media scan and
 * saved dialog follow; on failure the partial output is deleted. The back button branches on the
 * failure flag, a running task and whether output exists.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.android.appsupport.mediatimeline.VideoFrames;
import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityUtils;
import unnamed.AdCallback;
import unnamed.AdNetwork;
import unnamed.AdPlacement;
import unnamed.AdRenderer;
import unnamed.AppUtils;
import unnamed.EventBusUtils;
import unnamed.FFmpegTask;
import unnamed.FileNames;
import unnamed.IoUtils;
import unnamed.MediaScanUtils;
import unnamed.PremiumPreferences;
import unnamed.ProgressTracker;
import unnamed.RecordPrefs;
import unnamed.StringUtils;
import unnamed.TaskUtils;

public class ExportVideoActivity extends ShareActivity implements View.OnClickListener {

    private View loadingView, shareView;
    private ArcProgress progressView;
    private ImageView coverImage;
    private TextView nameText, locationText;
    private PlayerView playerView;
    /**
     * A non-blank inputPath selects the frame grab; command holds one ffmpeg argument array for
     * the single-command job.
     */
    private String inputPath, command[];
    /**
     * While a chained command runs, commandIndex equals its 1-based position, because it is
     * post-incremented before the command starts; commandCount is the chain length and stays 0 for
     * the other jobs.
     */
    private int commandIndex, commandCount;
    /**
     * commandList holds the chain read from extras cmd0, cmd1 and so on; outputPaths collects the
     * last argument of queued commands so cleanUp can delete those intermediates.
     */
    private List<String[]> commandList = new ArrayList<>();
    private List<String> outputPaths = new ArrayList<>();
    /**
     * positionUs is the frame time for the grab; durationUs goes to setDuration for the single
     * command or for the last command of a chain.
     */
    private long positionUs, durationUs;
    private SimpleExoPlayer player;
    /**
     * returnResult sends the output uri back with setResult instead of opening MainActivity;
     * adShown stops back from requesting a second interstitial; saveFailed lets back leave
     * directly.
     */
    private boolean returnResult, adShown, saveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there is no job to run, so the screen closes at once.
        if (intent == null) {
            finish();
            return;
        }

        returnResult = intent.getBooleanExtra("extra_output", false);
        String filePath = intent.getStringExtra("file");
        // A "file" extra means the output was already saved; it must exist, and onFfmpegReady then
        // reports it as done without running anything.
        if (!StringUtils.isBlank(filePath)) {
            outputFile = new File(filePath);
            if (!outputFile.exists()) {
                finish();
                return;
            }
        } else {
            String outputPath = intent.getStringExtra("out");
            if (StringUtils.isBlank(outputPath)) {
                finish();
                return;
            }

            // When inputPath is set, the cmd extras are never read, so the frame grab wins over
            // commands.
            inputPath = intent.getStringExtra("input");
            positionUs = intent.getLongExtra("positionUs", 0);
            durationUs = intent.getLongExtra("duration", 0);
            if (StringUtils.isBlank(inputPath)) {
                command = intent.getStringArrayExtra("cmd");
                // Without a single "cmd" array, the chain is read from cmd0 up to cmd49 and stops
                // at the first missing or empty one; for example cmd0, cmd1 and cmd3 yield two
                // commands.
                if (command == null || command.length == 0) {
                    String cmds[];
                    for (int i = 0; i < 50; i++) {
                        cmds = intent.getStringArrayExtra("cmd" + i);
                        if (cmds == null || cmds.length == 0)
                            break;
                        commandList.add(cmds);
                    }
                    if (commandList.isEmpty()) {
                        finish();
                        return;
                    }
                    commandIndex = 0;
                    commandCount = commandList.size();
                }
            }

            outputFile = new File(outputPath);
        }

        setContentView(R.layout.activity_export);
        playerView = findViewById(R.id.player_view);
        coverImage = findViewById(R.id.img_cover);
        shareView = findViewById(R.id.share_view);
        locationText = findViewById(R.id.text_location);
        nameText = findViewById(R.id.text_name);
        progressView = findViewById(R.id.arc_progress);
        loadingView = findViewById(R.id.av_loading);
        progressView.setSuffixText("");
        // The uppercased extension, for example "JPG" for clip.jpg, is what isImageOutput() later
        // checks to choose between image and video handling.
        progressView.setBottomText(FileNames.getExtension(outputFile.getName()).toUpperCase());

        initFfmpeg();

        FrameAdLayout frameAdLayout = findViewById(R.id.container_view);
        // Only non-premium users get the native ad, rendered with an option-enabled placement.
        if (!PremiumPreferences.isPremium(this)) {
            frameAdLayout.setDefaultShimmerTimeout();
            AdPlacement options = new AdPlacement().setOptionEnabled(true);
            AdRenderer.renderNative(this, frameAdLayout.getTemplateView(), true, options, null);
            loadNativeAdSimple(frameAdLayout.getMonetizeView(), options);
        } else {
            frameAdLayout.o();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback while the screen is not in the foreground.
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the superclass teardown.
        releasePlayer();
        isFfmpegRunning();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // After a failure the partial file is already gone, so back leaves normally.
        if (saveFailed) {
            super.onBackPressed();
        } else if (isFfmpegReady()) {
            new WeakAlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_info_black_24dp)
                    .setTitle(R.string.dialog_title_leave_ffmpeg)
                    .setMessage(R.string.dialog_message_leave_ffmpeg)
                    .setNegativeButton(R.string.dialog_button_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelTask(new FFmpegTask() {
                                @Override
                                public void onFinish(boolean isSuccessful) {
                                    try {
                                        if (outputFile != null && outputFile.exists())
                                            outputFile.delete();
                                    } catch (Throwable ignored) {
                                    }
                                    if (returnResult)
                                        setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    }).setPositiveButton(R.string.dialog_button_cancel, null)
                    .show();
        } else if (outputFile != null && outputFile.exists()) {
            // A caller that asked for a result gets the file uri and the screen closes.
            if (returnResult) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(outputFile)));
                finish();
            } else {
                // Otherwise an interstitial may show first, then MainActivity opens on the photo
                // or video tab; the flag skips the ad if the saved dialog already requested one.
                showInterstitialWithFlag(new AdCallback() {
                    @Override
                    public void onAdClosed(AdNetwork network) {
                        startActivity(new Intent(ExportVideoActivity.this, MainActivity.class).setAction(isImageOutput() ? "com.elletor.videoeditor.screenrecorder.TAB_PHOTO" : "com.elletor.videoeditor.screenrecorder.TAB_VIDEO"));
                        finish();
                    }
                }, !adShown && canShowAdAt(200, 3));
            }
        } else {
            // With no output file, a requesting caller still gets RESULT_OK but without data.
            if (returnResult) {
                setResult(RESULT_OK);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view id is passed on to super.onClick.
        switch (v.getId()) {
            default:
                super.onClick(v);
        }
    }

    @Override
    public synchronized void onFfmpegReady() {
        super.onFfmpegReady();

        // Clears the failure flag before a new job starts.
        saveFailed = false;
        // Branches in priority order, so an existing output is reported as done immediately
        // through onTimeChanged(0) even if commands were also supplied.
        if (outputFile.exists()) {
            saveListener.onTimeChanged(0);
        } else if (StringUtils.allNotBlank(inputPath)) {
            TaskUtils.execute(new SaveFrameTask(saveListener, inputPath, outputFile, positionUs), new Void[0]);
        } else if (commandCount == 0 && (command != null && command.length > 0)) {
            // The single-command job gets the whole duration so its progress can be reported
            // directly.
            saveListener.setDuration(durationUs);
            runCommand(command, saveListener);
        } else if (commandCount > 0) {
            // commandIndex becomes 1 here, which commandListener uses to recognise the first
            // command. That command's output path, its last argument, is queued for deletion by
            // cleanUp.
            String cmds[] = commandList.get(commandIndex++);
            outputPaths.add(cmds[cmds.length - 1]);
            runCommand(cmds, commandListener);
        } else {
            // Reached when onCreate configured no job.
            saveListener.onFailure("command not found");
        }
    }

    /**
     * Treats the output as an image when the extension on the progress bar ends with PNG, JPG,
     * JPEG or GIF; "MP4", for example, counts as video.
     */
    private boolean isImageOutput() {
        String txt = progressView.getBottomText();
        return StringUtils.endsWith(txt, "PNG") || StringUtils.endsWith(txt, "JPG") || StringUtils.endsWith(txt, "JPEG") || StringUtils.endsWith(txt, "GIF");
    }

    /**
     * Swaps the progress views for the result view and sets mimeType from the output kind. Images
     * load through Glide with memory and disk caching off, so the preview is decoded from the file
     * as it is now; videos go to the paused player. Any exception leaves the screen partly
     * updated.
     */
    private void showSavedResult() {
        try {
            progressView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            shareView.setVisibility(View.VISIBLE);
            nameText.setText(R.string.text_save_successful);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_check_circle_black_24dp), null);
            initShareButtons();

            if (isImageOutput()) {
                mimeType = "image/*";
                GlideApp.with(getApplicationContext()).load(outputFile).fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(coverImage);
                playerView.setVisibility(View.GONE);
            } else {
                mimeType = "video/*";
                initPlayer();
            }
            locationText.setText(getString(R.string.text_location, outputFile.getPath()));
            locationText.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    private void showSavedDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout_saved, null);
        View closeButton = dialogView.findViewById(R.id.img_close);
        TextView rateButton = dialogView.findViewById(R.id.btn_rate);
        TextView viewButton = dialogView.findViewById(R.id.btn_view);
        // The rate button shows while the stored rate-tap count is at most 2, and each tap adds
        // one. Starting from 0, it disappears after the third tap, and the other button then reads
        // exit instead of later.
        final int touchNumRate = RecordPrefs.getTouchNumRate(this);
        rateButton.setVisibility(touchNumRate <= 2 ? View.VISIBLE : View.GONE);
        viewButton.setText(touchNumRate <= 2 ? R.string.dialog_button_later : R.string.dialog_button_exit);
        // Not cancelable, so the dialog closes only through its view or close buttons; the rate
        // button leaves it open.
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this).setCancelable(false).setView(dialogView).create();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_rate:
                        RecordPrefs.setTouchNumRate(ExportVideoActivity.this, touchNumRate + 1);
                        AppUtils.openMarket(ExportVideoActivity.this, "com.elletor.videoeditor.screenrecorder");
                        break;
                    case R.id.btn_view:
                        // Records whether an interstitial was allowed, so onBackPressed does not
                        // request a second one.
                        adShown = canShowAdAt(200, 3);
                        showInterstitialWithFlag(null, adShown);
                        WeakAlertDialog.dismiss(dialog);
                        break;
                    case R.id.img_close:
                        WeakAlertDialog.dismiss(dialog);
                        break;
                }
            }
        };
        closeButton.setOnClickListener(clickListener);
        viewButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        dialog.show();
    }

    private void initPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        // An existing player is reused on repeated calls; releasePlayer nulls it so a later call
        // builds a new one.
        if (player == null)
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        playerView.setAspectRatioListener(new AspectRatioFrameLayout.AspectRatioListener() {
            @Override
            public void onAspectRatioUpdated(float width, float height, boolean referredWidth) {
            }
        });
        // Keeps the last frame visible if the player is reset.
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setPlayer(player);

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exo-player"));
        ProgressiveMediaSource extractorMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.fromFile(outputFile)));
        player.prepare(extractorMediaSource);
        // Prepared but not started, so the preview waits for the user to press play.
        player.setPlayWhenReady(false);
    }

    private void pausePlayer() {
        if (player != null) {
            try {
                player.setPlayWhenReady(false);
            } catch (Throwable ignored) {
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Throwable ignored) {
            }
            // Nulling the field stops pausePlayer from touching a released player.
            player = null;
        }
    }

    /**
     * Grabs the frame at positionUs from the input and writes it as JPEG at quality 100, reporting
     * 50 and then 100 percent. Errors are swallowed, and a failed write deletes the file, since
     * onPostExecute judges success only by whether the file exists.
     */
    private static class SaveFrameTask extends AsyncTask<Void, Float, Void> {
        private ProgressTracker listener;
        private String path;
        private File file;
        private long positionUs;

        SaveFrameTask(ProgressTracker listener, String path, File file, long positionUs) {
            this.listener = listener;
            this.path = path;
            this.file = file;
            this.positionUs = positionUs;
        }

        @Override
        protected void onPreExecute() {
            listener.onStarted();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap bitmap;
            FileOutputStream outputStream = null;
            try {
                bitmap = VideoFrames.frameAt(path, positionUs);
                // A null frame writes nothing and raises nothing. Because this task only runs when
                // the file was absent, onPostExecute then reports failure.
                if (bitmap != null) {
                    publishProgress(50f);
                    outputStream = new FileOutputStream(file);
                    // A false result from compress is turned into an exception, so the catch
                    // deletes the partly written file.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream))
                        throw new IOException("JPEG not written");
                    outputStream.flush();
                    publishProgress(100f);
                }
            } catch (Throwable ignored) {
                file.delete();
            } finally {
                IoUtils.closeQuietly(outputStream);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            if (values != null && values.length > 0) {
                // A frame save has no time position, so 0 is passed as the time.
                listener.onProgressUpdate(values[0], 0);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Success goes through onTimeChanged(0), the same path as a finished command.
            // onFinished follows either way, and in result mode it returns the file and closes.
            if (file != null && file.exists())
                listener.onTimeChanged(0);
            else
                listener.onFailure("file not found");
            listener.onFinished();
        }
    }

    // Runs the queued commands one after another; only the last one reports progress
    private ProgressTracker commandListener = new ProgressTracker() {
        @Override
        public void onStarted() {
            // Only the first chained command, with commandIndex already 1, switches the progress
            // UI on.
            if (commandIndex == 1) {
                saveListener.onStarted();
            }
            // Only the last command gets durationUs, matching that only it forwards progress; in a
            // one-command chain both conditions hold at once.
            if (commandIndex == commandCount) {
                setDuration(durationUs);
            }
        }

        @Override
        public void onFailure(String message) {
            // A failure in any command ends the whole chain through saveListener.
            saveListener.onFailure(message);
        }

        @Override
        public void onProgressUpdate(float percent, long timeMs) {
            if (commandIndex == commandCount) {
                saveListener.onProgressUpdate(percent, timeMs);
            }
        }

        @Override
        public void onTimeChanged(long timeMs) {
            // Each call marks a finished command. With three commands, cmd0 starts in
            // onFfmpegReady (index 1), then cmd1 runs (index 2, output queued), then cmd2 (index
            // 3, output kept), and the fourth call forwards to saveListener.
            if (commandIndex < commandCount) {
                String cmds[] = commandList.get(commandIndex++);
                if (commandIndex < commandCount) {
                    outputPaths.add(cmds[cmds.length - 1]);
                }
                runCommand(cmds, this);
            } else {
                saveListener.onTimeChanged(timeMs);
            }
        }
    };

    private ProgressTracker saveListener = new ProgressTracker() {
        // Starts at 0, which equals View.VISIBLE, so the first positive progress hides the loading
        // view exactly once.
        int loadingVisibility;

        @Override
        public void onStarted() {
            try {
                progressView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onFinished() {
            // SaveFrameTask is the caller; in result mode it hands back the file uri, or null, and
            // closes the screen.
            if (returnResult) {
                Intent data = new Intent();
                data.setData(outputFile != null ? Uri.fromFile(outputFile) : null);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        @Override
        public void onFailure(String message) {
            try {
                // saveFailed lets a later back press leave without the confirm dialog, and the
                // partial file is deleted so no broken output stays at outputFile.
                saveFailed = true;
                progressView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                nameText.setTextColor(Color.RED);
                nameText.setText(R.string.text_save_failed);
                nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ExportVideoActivity.this, R.drawable.ic_error_black_24dp), null);
                coverImage.setImageResource(R.drawable.ic_file_corrupted);
                coverImage.setVisibility(View.VISIBLE);
                if (outputFile != null) {
                    if (outputFile.exists())
                        outputFile.delete();
                }
            } catch (Throwable ignored) {
            }

            // Runs outside the try, so intermediates are removed even if the UI updates threw.
            cleanUp();
        }

        @Override
        public synchronized void onProgressUpdate(float percent, long timeMs) {
            try {
                // For example 42.5 sets the bar to 42, shown as "42%"; zero or less shows no
                // percent sign.
                progressView.setSuffixText(percent <= 0f ? "" : "%");
                progressView.setProgress((int) percent);
                if (percent > 0f && loadingVisibility == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                    loadingVisibility = View.GONE;
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onTimeChanged(long timeMs) {
            // Success needs a live activity and an existing output file; otherwise it is
            // downgraded to onFailure, which deletes any leftover output.
            if (!ActivityUtils.isDestroyed(ExportVideoActivity.this) && (outputFile != null && outputFile.exists())) {
                try {
                    // Intermediates are deleted before the result shows. The media scan and event
                    // post announce the new file, and the saved dialog appears only when no result
                    // is being returned.
                    cleanUp();
                    showSavedResult();
                    MediaScanUtils.scanFile(ExportVideoActivity.this, outputFile);
                    EventBusUtils.post(outputFile);
                    if (!returnResult) {
                        showSavedDialog();
                    }
                } catch (Throwable ignored) {
                }
            } else {
                onFailure("file not found");
            }
        }

        // Deletes the intermediate outputs of chained commands and resets the queue
        private void cleanUp() {
            if (outputPaths.size() > 0) {
                File file;
                for (String path : outputPaths) {
                    try {
                        file = new File(path);
                        // The final outputFile is skipped even when listed, as in a one-command
                        // chain whose only output path is outputFile.
                        if (!file.equals(outputFile) && file.exists())
                            file.delete();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Clearing the lists and index means a finished or failed job leaves no queued
            // commands behind.
            outputPaths.clear();
            commandList.clear();
            commandIndex = 0;
            command = null;
        }
    };
}
