package unnamed;

/**
 * No-op callbacks, so subclasses override only the ones they need.
 */
public class ProgressAdapter implements ProcessListener {

    @Override
    public void onStart() {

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
}
