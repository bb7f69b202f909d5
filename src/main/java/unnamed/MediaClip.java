package unnamed;

public class MediaClip {
    long startMs;
    long endMs;

    String path;

    public MediaClip(long startMs, long endMs) {
        this(null, startMs, endMs);
    }

    public MediaClip(String path, long startMs, long endMs) {
        this.path = path;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * A range is valid only when the start is non-negative and strictly before the end; equal
     * times mean no trim.
     */
    boolean hasValidRange() {
        return (startMs < endMs && startMs >= 0);
    }

    /**
     * Paths are compared only when both clips have one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MediaClip) {
            MediaClip other = (MediaClip) obj;
            boolean result = other.startMs == startMs && other.endMs == endMs;
            if (result && other.path != null && path != null) {
                result = other.path.equals(path);
            }
            return result;
        }
        return super.equals(obj);
    }

    /**
     * The path is left out, since equals skips it when a clip has none.
     */
    @Override
    public int hashCode() {
        return 31 * Long.hashCode(startMs) + Long.hashCode(endMs);
    }
}
