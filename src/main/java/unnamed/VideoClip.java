/*
 * A media clip that also carries its size, frame rate and whether it has audio. CommandUtil uses
 * these to decide scaling and stream mapping when joining clips.
 */
package unnamed;

public class VideoClip extends MediaClip {
    int width;
    int height;
    int frameRate;

    boolean hasAudio;

    public VideoClip(String path, long startMs, long endMs, int width, int height, int frameRate, boolean hasAudio) {
        super(path, startMs, endMs);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;

        this.hasAudio = hasAudio;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof VideoClip) {
            VideoClip otherInfo = (VideoClip) other;
            // Compares a superset of the fields MediaClip.hashCode uses, so equal clips keep equal
            // hashes. The path is compared only when both clips have one.
            boolean result = otherInfo.startMs == startMs && otherInfo.endMs == endMs
                    && otherInfo.width == width && otherInfo.height == height && otherInfo.frameRate == frameRate
                    && otherInfo.hasAudio == hasAudio;
            if (result && otherInfo.path != null && path != null) {
                result = otherInfo.path.equals(path);
            }
            return result;
        }
        return false;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    float getAspectRatio() {
        // A height of 0 or less gives 0.5625 in place of a division; 1280x720 gives 1.7777778.
        return height > 0 ? (float) width / height : 0.5625f;
    }
}
