// Stand-in for the ad library's banner/native request (placement and size).
package unnamed;

public class AdRequest {

    private final AdPlacement placement;
    private final AdSize size;

    private AdRequest(AdPlacement placement, AdSize size) {
        this.placement = placement;
        this.size = size;
    }

    public AdPlacement getPlacement() {
        return placement;
    }

    public AdSize getSize() {
        return size;
    }

    public String getTag() {
        return "AdRequest@" + Integer.toHexString(hashCode());
    }

    public static class Builder {
        private AdPlacement placement;
        private AdSize size;

        public Builder placement(AdPlacement placement) {
            this.placement = placement;
            return this;
        }

        public Builder size(AdSize size) {
            this.size = size;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(placement, size);
        }
    }
}
