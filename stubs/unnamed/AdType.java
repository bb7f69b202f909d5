// Stand-in for the ad library's ad format enum.
package unnamed;

public enum AdType {
    BANNER, NATIVE, NATIVE_LARGE
}
