// Stand-in for the ad library's short dialog shown before a ready interstitial (see AdLoadingDialog).
package unnamed;

public class InterstitialLoadingDialog extends AdLoadingDialog {

    public static AdLoadingDialog create() {
        return new InterstitialLoadingDialog();
    }
}
