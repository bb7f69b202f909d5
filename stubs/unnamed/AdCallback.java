// Stand-in for the ad library's interstitial callback (called AdLoadCallback in the app's code).
package unnamed;

public abstract class AdCallback {

    public void onAdShown(AdNetwork adNetwork) {
    }

    public void onAdFailed(AdNetwork adNetwork, String error) {
    }

    public void onAdDismissed(AdNetwork adNetwork) {
    }

    public void onAdClosed(AdNetwork adNetwork) {
    }
}
