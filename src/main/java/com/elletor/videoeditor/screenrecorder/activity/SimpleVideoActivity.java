/*
 * Plays one local video file with ExoPlayer and offers a jump to the editor. onCreate reads the
 * path and the ad flag from the intent and finishes on a blank path. It then shows the file name
 * as the title and calls initPlayer, which builds the player once, attaches it to the PlayerView
 * and starts playback from a file URI. The player is paused in onPause and released in onDestroy.
 * Any setup failure shows a warning dialog that finishes the activity when it is dismissed.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;

import unnamed.ActivityUtils;
import unnamed.StringUtils;

public class SimpleVideoActivity extends PermissionActivity implements View.OnClickListener {

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private String videoPath;
    private boolean showAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        showAd = intent.getBooleanExtra("extra_ad", true);
        // The path must be non-blank. It is used both for playback and, through File.getName, for
        // the title.
        videoPath = intent.getStringExtra("extra_data_result");
        if (StringUtils.isBlank(videoPath)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_simple_video);
        playerView = findViewById(R.id.player_view);
        // The back and edit buttons and the title are looked up inside playerView, so the player's
        // layout must contain them.
        playerView.findViewById(R.id.btn_back).setOnClickListener(this);
        playerView.findViewById(R.id.btn_edit).setOnClickListener(this);
        ((TextView) playerView.findViewById(R.id.text_title))
                .setText(new File(videoPath).getName());
        initPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This only pauses; the player is released in onDestroy.
        pausePlayer();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (showAd) {
            showInterstitialOrFinish(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_edit:
                // The path goes to the editor with ads turned off, and this viewer finishes, so it
                // is no longer on the back stack.
                startActivity(new Intent(this, EditVideoActivity.class)
                        .putExtra("extra_ad", false)
                        .putExtra("extra_data_result", videoPath));
                finish();
                break;
        }
    }

    private void initPlayer() {
        try {
            DefaultTrackSelector selector = new DefaultTrackSelector();
            // The player and its ended-state listener are created only once. Later calls reuse
            // them and just prepare a new source.
            if (player == null) {
                player = new SimpleExoPlayer.Builder(this).setTrackSelector(selector).build();
                player.addListener(new PlayerEventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // Rewind and pause once playback has ended
                        if (playbackState == SimpleExoPlayer.STATE_ENDED) {
                            try {
                                player.setPlayWhenReady(false);
                                player.seekTo(0L);
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                });
            }
            // Keeps the last frame on screen when the player is reset.
            playerView.setKeepContentOnPlayerReset(true);
            playerView.setPlayer(player);
            // Builds a progressive source for the local file, using a data source factory with a
            // user agent from Util.getUserAgent.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(this, com.google.android.exoplayer2.util.Util.getUserAgent(this, "exo-player")))
                    .createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(videoPath))));
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        } catch (Throwable th) {
            // Any exception during setup shows the codec warning dialog instead of playing.
            showCodecErrorDialog();
        }
    }

    private void releasePlayer() {
        // The null check lets release run more than once without effect. player is set to null
        // only after release returns normally.
        if (player != null) {
            try {
                player.release();
                player = null;
            } catch (Throwable ignore) {
            }
        }
    }

    private void pausePlayer() {
        try {
            // playWhenReady is written only when it is currently true.
            if (player != null && player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
        } catch (Throwable ignore) {
        }
    }

    private void showCodecErrorDialog() {
        // The dialog is skipped when the activity is already finishing. Dismissing it, by the OK
        // button or otherwise, finishes the activity.
        if (!ActivityUtils.isFinishing(this)) {
            try {
                new WeakAlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string.toast_codec_not_supported)
                        .setNegativeButton(R.string.dialog_button_ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
            } catch (Throwable th) {
            }
        }
    }
}
