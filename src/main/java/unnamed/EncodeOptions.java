/*
 * Immutable settings: an int quality plus loop and mute flags. The shorter constructors chain down
 * and default both flags to false.
 */
package unnamed;

public class EncodeOptions {
    private final boolean loop;
    /**
     * No range is checked; quality is stored exactly as given.
     */
    private final int quality;
    private final boolean mute;

    public EncodeOptions(int quality) {
        this(quality, false);
    }

    public EncodeOptions(int quality, boolean loop) {
        this(quality, loop, false);
    }

    public EncodeOptions(int quality, boolean loop, boolean mute) {
        this.quality = quality;
        this.loop = loop;
        this.mute = mute;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isMute() {
        return mute;
    }
}
