package unnamed;

public class ScheduledSegment extends Segment {
    private long duration;
    private String description;

    public ScheduledSegment() {}

    /**
     * name and description become Segment's title and artist. This class's own description field
     * is left unset.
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
}
