/*
 * Plain holder of two strings and a start and end time. Start and end have no setters, so only the
 * four-argument constructor sets them; the no-argument constructor leaves them 0 and both strings
 * null.
 */
package unnamed;

public class Segment {
    private String title;
    private String artist;
    private long start;
    private long end;
    public Segment() {}
    public Segment(String title, String artist, long start, long end) {
        this.title = title;
        this.artist = artist;
        this.start = start;
        this.end = end;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getArtist() {
        return artist;
    }
    public void setArtist(String artist) {
        this.artist = artist;
    }
    public long getStart() {
        return start;
    }
    public long getEnd() {
        return end;
    }
}
