// Stand-in for the ad library's placement check.
package unnamed;

public class PlacementUtils {

    public static boolean hasPlacement(AdPlacement placement) {
        return placement != null;
    }
}
