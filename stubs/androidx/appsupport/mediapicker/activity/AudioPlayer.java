// Stand-in for the media picker library's AudioPlayer (library not served): plays a picked song with
// Android's MediaPlayer.
package androidx.appsupport.mediapicker.activity;

import android.media.MediaPlayer;

/**
 * Holds one MediaPlayer at a time: open() releases any earlier one, applies the kept volume and
 * looping, and prepares asynchronously. The prepared flag is set only by the prepared callback and
 * cleared on error or release. Until it is set, seekTo, start and pause do nothing, and the
 * position and duration read 0.
 */
public class AudioPlayer {
    private MediaPlayer player;
    private boolean prepared;
    private float volume = 1f;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Prepares the file (any earlier one is released); starts it once prepared when playWhenReady. */
    public void open(String path, final boolean playWhenReady, boolean looping) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                prepared = false;
                return onErrorListener != null && onErrorListener.onError(mediaPlayer, what, extra);
            }
        });
        try {
            player.setDataSource(path);
            player.setLooping(looping);
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            if (onErrorListener != null) {
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            player.seekTo((int) positionMs);
        }
    }

    public void start() {
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
