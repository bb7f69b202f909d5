/*
 * Getters and setters over one set of plain fields.
 */
package unnamed;

/**
 * A plain mutable holder with no validation. The TTLs and the version code may be zero or negative,
 * and the strings stay null until set.
 */
public class AppSettings {
    /**
     * Set by whatever reads the config. showLaunchPromo offers the premium dialog when this is
     * true for a user without premium.
     */
    private boolean enabled;
    /**
     * refreshLayoutProfile copies this value into RequestTtlPrefs after each fetch from the
     * server. Because nothing here validates it, a zero or negative value is passed on unchanged.
     */
    private int requestTtl;
    private int promoTtl;
    /**
     * Like the fields below it, this is only stored and returned here, with no check or default
     * beyond Java's false, zero and null.
     */
    private boolean forceUpdate;
    private String packageName;
    private int versionCode;
    private String title;
    private String message;
    private String url;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRequestTtl() {
        return requestTtl;
    }

    public void setRequestTtl(int requestTtl) {
        this.requestTtl = requestTtl;
    }

    public int getPromoTtl() {
        return promoTtl;
    }

    public void setPromoTtl(int promoTtl) {
        this.promoTtl = promoTtl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
