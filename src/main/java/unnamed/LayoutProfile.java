/*
 * Plain data with no logic: each setter stores its argument as given, with no validation, copying
 * or default, and the matching getter hands back that same reference.
 */
package unnamed;

/**
 * Mutable holder of four AppItem slots and an AppSettings. Every field starts null, and each getter
 * returns whatever was last set.
 */
public class LayoutProfile {
    /**
     * The four slots are independent; setting one never touches the others or the settings.
     */
    private AppItem launchPromo;
    private AppItem exitPromo;
    private AppItem photoPromo;
    private AppItem videoPromo;
    private AppSettings settings;

    public AppSettings getSettings() {
        return settings;
    }

    public void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    public AppItem getLaunchPromo() {
        return launchPromo;
    }

    public void setLaunchPromo(AppItem launchPromo) {
        this.launchPromo = launchPromo;
    }

    public AppItem getExitPromo() {
        return exitPromo;
    }

    public void setExitPromo(AppItem exitPromo) {
        this.exitPromo = exitPromo;
    }

    public void setPhotoPromo(AppItem photoPromo) {
        this.photoPromo = photoPromo;
    }

    public void setVideoPromo(AppItem videoPromo) {
        this.videoPromo = videoPromo;
    }

    public AppItem getPhotoPromo() {
        return photoPromo;
    }

    public AppItem getVideoPromo() {
        return videoPromo;
    }
}
