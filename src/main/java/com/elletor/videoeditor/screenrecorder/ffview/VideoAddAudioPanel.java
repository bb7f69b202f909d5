/*
 * Panel for adding a music track and setting volumes. Whether music is present is read from the
 * close button's visibility, which showTitle turns on and reset turns off. A typical sequence: an
 * add-music tap reaches the host as an action, the host calls showProgress and then showTitle once
 * the track is ready, and close calls reset and reports the action. The settings button opens a
 * volume dialog whose slider releases are reported as actions, after which the host reads
 * getVolume and getMusicVolume.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;

import com.elletor.videoeditor.screenrecorder.R;

public class VideoAddAudioPanel extends BasePanel {
    private View closeButton;
    private View progressBar;
    private View addMusicButton;
    private TextView titleView;
    /**
     * Volume from 0 to 1 for the video's own sound while no music is added.
     */
    private float videoVolume = 1;
    /**
     * Volume for the video's own sound while music is present; it starts at 0 and reset sets it
     * back to 0.
     */
    private float soundVolume = 0;
    private float musicVolume = 1;
    /**
     * When false, the dialog hides the video row; with no music present, the settings button shows
     * the no-sound warning instead.
     */
    private boolean videoEnabled;

    public VideoAddAudioPanel(LayoutInflater inflater, ViewGroup parent, boolean enabled,
                              PanelListener panelListener) {
        super(inflater, parent, panelListener);
        videoEnabled = enabled;
        closeButton = root.findViewById(R.id.btn_close);
        progressBar = root.findViewById(R.id.progress_bar);
        addMusicButton = root.findViewById(R.id.btn_add_music);
        titleView = root.findViewById(R.id.text_title);
        closeButton.setOnClickListener(this);
        addMusicButton.setOnClickListener(this);
        root.findViewById(R.id.btn_setting).setOnClickListener(this);
        root.findViewById(R.id.btn_process).setOnClickListener(this);
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Returns to the add-music state, which also makes hasMusic false.
     */
    public void reset() {
        // videoVolume is left alone, so the no-music level survives adding and removing music.
        soundVolume = 0;
        musicVolume = 1;
        closeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        titleView.setVisibility(View.INVISIBLE);
        addMusicButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the add button and spinner change; the title and close button keep their state.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        addMusicButton.setVisibility(View.GONE);
    }

    /**
     * Making the close button visible is what switches the panel into the music state.
     */
    public void showTitle(String title) {
        titleView.setText(title);
        closeButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        addMusicButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.btn_close) {
            // reset runs before the listener call, so the listener already sees hasMusic false and
            // getVolume returning videoVolume.
            reset();
            notifyAction(viewId);
        } else if(viewId == R.id.btn_setting) {
            try {
                // Any Throwable raised while building either dialog is caught.
                if(videoEnabled || hasMusic()) {
                    showVolumeDialog();
                } else {
                    showNoSoundWarning();
                }
            } catch (Throwable t) {}
        } else {
            // The add-music button becomes onAction and the process button becomes onProcess.
            super.onClick(v);
        }
    }

    private boolean hasMusic() {
        return closeButton.getVisibility() == View.VISIBLE;
    }

    private void showVolumeDialog() {
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_layout_volume_setting,
                null, false);
        final View videoView = view.findViewById(R.id.video_view);
        final View audioView = view.findViewById(R.id.audio_view);
        final TextView volume1Text = view.findViewById(R.id.volume1);
        final TextView volume2Text = view.findViewById(R.id.volume2);
        SeekBar seekBar1 = view.findViewById(R.id.seek1);
        SeekBar seekBar2 = view.findViewById(R.id.seek2);
        videoView.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
        if(!hasMusic()) {
            // The first slider shows whichever video volume matches the state, scaled to a
            // percentage and truncated; for example 0.5 shows as 50.
            seekBar1.setProgress((int)(videoVolume * 100));
            audioView.setVisibility(View.GONE);
        } else {
            seekBar1.setProgress((int)(soundVolume * 100));
            audioView.setVisibility(View.VISIBLE);
        }
        // The second slider always holds the music volume; its row stays hidden without music.
        seekBar2.setProgress((int)(musicVolume * 100));
        // The labels and progress are set before the listener is attached, so these initial values
        // are not written back.
        volume1Text.setText(seekBar1.getProgress() + "%");
        volume2Text.setText(seekBar2.getProgress() + "%");
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (seekBar.getId()) {
                    // hasMusic is checked on every change, so the slider updates whichever
                    // volume matches the panel state at that moment.
                    case R.id.seek1:
                        if(!hasMusic()) {
                            videoVolume = progress/100.0f;
                        } else {
                            soundVolume = progress/100.0f;
                        }
                        volume1Text.setText(progress + "%");
                        break;
                    case R.id.seek2:
                        // Example: a progress of 75 stores 0.75.
                        musicVolume = progress/100.0f;
                        volume2Text.setText(progress + "%");
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The host is told only when a drag ends, with the slider's id as the action, not
                // on every step.
                notifyAction(seekBar.getId());
            }
        };
        seekBar1.setOnSeekBarChangeListener(listener);
        seekBar2.setOnSeekBarChangeListener(listener);
        // The exit button has no handler and simply closes the dialog; volumes are already stored
        // by then.
        new WeakAlertDialog.Builder(root.getContext())
                .setTitle(R.string.dialog_title_volume_setting)
                .setView(view)
                .setPositiveButton(R.string.dialog_button_exit, null)
                .show();
    }

    private void showNoSoundWarning() {
        new WeakAlertDialog.Builder(root.getContext())
                .setIcon(R.drawable.ic_info_black_24dp)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_message_no_sound)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show();
    }

    @Override
    int getPanelType() {
        return 1;
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_video_add_audio;
    }

    /**
     * Reads the same state switch the first slider uses, so it returns the value that slider
     * edits.
     */
    public float getVolume() {
        if(!hasMusic())
            return videoVolume;
        else
            return soundVolume;
    }

    public float getMusicVolume() {
        return musicVolume;
    }
}
