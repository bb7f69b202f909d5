// Stand-in for the consent SDK's debug settings.
package unnamed;

import android.content.Context;

public class DebugSettings {

    /**
     * Settings are ignored here; UMP's debug builder keeps them.
     */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public DebugSettings build() {
            return new DebugSettings();
        }
    }
}
