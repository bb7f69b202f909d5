package unnamed;

/**
 * Mutable holder of four AppItem slots and a Settings2. Every field starts null, and each getter
 * returns whatever was last set.
 */
public class LayoutProfile {
    private AppItem header;
    private AppItem footer;
    private AppItem toolbar;
    private AppItem sidebar;
    private Settings2 settings;

    public Settings2 getSettings() {
        return settings;
    }

    public void setSettings(Settings2 settings) {
        this.settings = settings;
    }

    public AppItem getHeader() {
        return header;
    }

    public void setHeader(AppItem header) {
        this.header = header;
    }

    public AppItem getFooter() {
        return footer;
    }

    public void setFooter(AppItem footer) {
        this.footer = footer;
    }

    public void setToolbar(AppItem intent) {
        toolbar = intent;
    }

    public void setSidebar(AppItem sidebar) {
        this.sidebar = sidebar;
    }

    public AppItem getToolbar() {
        return toolbar;
    }

    public AppItem getSidebar() {
        return sidebar;
    }
}
