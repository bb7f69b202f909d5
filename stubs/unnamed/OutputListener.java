// Stand-in for the ffmpeg wrapper library's base callback of a command run (no served package
// runs ffmpeg on this host): FFmpegManager calls onStart first, then onFailure and onFinish, or
// onCancel when the run was stopped.
package unnamed;

public interface OutputListener {
    void onStart();

    void onCancel();

    void onFailure(String message);

    void onFinish();
}
