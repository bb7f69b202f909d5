package unnamed;

/**
 * Callbacks of loading the ffmpeg runner: start, failure, finish and success.
 */
public interface PlaybackListener {
    public void onStart();

    public void onLoadFailure();

    public void onLoadFinish();

    public void onLoadSuccess();
}
