package unnamed;

/**
 * Callbacks for playback starting, pausing and resuming.
 */
public interface PlaybackListener {
    public void onStart();

    public void onPause2();

    public void onResume2();

    public void onLoadSuccess();
}
