package unnamed;

/**
 * No-op ProcessListener for subclassing. onStart forwards to onStarted, onFinish to onFinished,
 * and onFailure to onError, so a subclass that overrides only onError also sees failures.
 */
public class ProgressAdapter implements ProcessListener {

    @Override
    public void onStart() {
        onStarted();
    }

    public void onStarted() {

    }

    @Override
    public void onSuccess(String outputMsg) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onProgressOutput(String outputMsg) {

    }

    @Override
    public void onError(String outputMsg) {

    }

    @Override
    public void onFailure(String outputMsg) {
        onError(outputMsg);
    }

    @Override
    public void onFinish() {
        onFinished();
    }

    public void onFinished() {

    }
}
