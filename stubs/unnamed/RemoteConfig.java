// Stand-in for the ad library's remote config: no config server is reached, so every flag keeps
// the default the caller gives.
package unnamed;

public class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public void load() {
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }
}
