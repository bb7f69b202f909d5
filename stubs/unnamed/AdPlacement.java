// Stand-in for the ad library's placement options (the app's AdOptions, AdOptionsBuilder,
// AdRequestConfig and instance AdConfig): no ad is requested, so the choices are not used.
package unnamed;

public class AdPlacement {

    public AdPlacement setEnabled(boolean value) {
        return this;
    }

    public AdPlacement setOptionEnabled(boolean value) {
        return this;
    }

    public AdPlacement setVideoEnabled(boolean value) {
        return this;
    }

    public AdPlacement setCacheEnabled(boolean value) {
        return this;
    }

    public AdPlacement setPreload(boolean value) {
        return this;
    }

    public AdPlacement setAutoShow(boolean value) {
        return this;
    }

    public AdPlacement setCardStyle(boolean value) {
        return this;
    }

    public AdPlacement setAutoLoad(boolean value) {
        return this;
    }

    public AdPlacement setInstallLayout(int layout) {
        return this;
    }

    public AdPlacement setContentLayout(int layout) {
        return this;
    }

    public AdPlacement setUnifiedLayout(int layout) {
        return this;
    }

    public AdPlacement setFanLayout(int layout) {
        return this;
    }

    public AdPlacement setAppnextLayout(int layout) {
        return this;
    }

    public AdPlacement setMadLayout(int layout) {
        return this;
    }
}
