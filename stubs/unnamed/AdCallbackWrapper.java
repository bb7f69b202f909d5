// Stand-in for the ad library's callback wrapper: passes every event on to the caller's callback.
package unnamed;

public abstract class AdCallbackWrapper extends AdCallback {

    private final AdCallback callback;

    public AdCallbackWrapper(AdCallback callback) {
        this.callback = callback;
    }

    public abstract boolean shouldSkip();

    @Override
    public void onAdShown(AdNetwork adNetwork) {
        if (callback != null) callback.onAdShown(adNetwork);
    }

    @Override
    public void onAdFailed(AdNetwork adNetwork, String error) {
        if (callback != null) callback.onAdFailed(adNetwork, error);
    }

    @Override
    public void onAdDismissed(AdNetwork adNetwork) {
        if (callback != null) callback.onAdDismissed(adNetwork);
    }

    @Override
    public void onAdClosed(AdNetwork adNetwork) {
        if (callback != null) callback.onAdClosed(adNetwork);
    }
}
