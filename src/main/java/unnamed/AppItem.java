/*
 * An immutable value of seven strings, none of which is checked for null.
 */
package unnamed;

/**
 * A promoted app as the config and promo list give it.
 */
public class AppItem {
    private final String icon;
    private final String title;
    private final String sponsored;
    private final String body;
    private final String cover;
    private final String url;
    private final String pkg;

    /**
     * Arguments are stored in the order given. The third argument is sponsored, which getImageUrl
     * returns. The sixth is url, returned by getLink, and the seventh is pkg, returned by
     * getPackageName.
     */
    public AppItem(String icon, String title, String sponsored, String body, String cover, String url, String pkg) {
        this.icon = icon;
        this.title = title;
        this.sponsored = sponsored;
        this.body = body;
        this.cover = cover;
        this.url = url;
        this.pkg = pkg;
    }

    public String getIconUrl() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    /** The sponsored banner image. */
    public String getImageUrl() {
        return sponsored;
    }

    public String getBody() {
        return body;
    }

    public String getCoverUrl() {
        return cover;
    }

    public String getLink() {
        return url;
    }

    public String getPackageName() {
        return pkg;
    }
}
