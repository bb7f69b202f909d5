// Stand-in for the consent SDK's request parameters.
package unnamed;

public class ConsentParams {

    /**
     * Settings are dropped here; UMP's builder keeps them.
     */
    public static class Builder {

        public Builder setUnderAge(boolean underAge) {
            return this;
        }

        public Builder setDebugSettings(DebugSettings debugSettings) {
            return this;
        }

        public ConsentParams build() {
            return new ConsentParams();
        }
    }
}
