/*
 * Extends Segment with its own duration and description fields. It adds path, name, size and
 * last-modified accessors that read and write the inherited title, artist, start and end.
 */
package unnamed;

public class ScheduledSegment extends Segment {
    private long duration;
    private String description;

    public ScheduledSegment() {}

    /**
     * Arguments go to Segment in order as title, artist, start and end. The local description
     * field is set only by setDescription or setResolution.
     */
    public ScheduledSegment(String name, String description, long start, long end) {
        super(name, description, start, end);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    // A video file: path, name, size and last-modified time are the title, artist, start and end,
    // its resolution ("WxH") the description.
    public String getPath() {
        return getTitle();
    }

    public void setPath(String path) {
        setTitle(path);
    }

    public String getName() {
        return getArtist();
    }

    public void setName(String name) {
        setArtist(name);
    }

    public long getSize() {
        return getStart();
    }

    public long getLastModified() {
        return getEnd();
    }

    public void setResolution(String resolution) {
        setDescription(resolution);
    }
}
