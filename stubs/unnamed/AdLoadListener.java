// Stand-in for the ad library's load listener.
package unnamed;

public abstract class AdLoadListener {

    public void onLoadFailed(AdNetwork adNetwork, String error) {
    }

    public void onLoadSuccess(AdNetwork adNetwork) {
    }
}
