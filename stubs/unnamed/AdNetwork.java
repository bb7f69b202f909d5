// Stand-in for the ad library's network enum (called AdLoadResult in the app's code); no ad SDK is
// present, so a network is only a name here.
package unnamed;

public enum AdNetwork {
    ADM, FAN, UNITY, MAD, NONE;

    public String getName() {
        return name();
    }
}
