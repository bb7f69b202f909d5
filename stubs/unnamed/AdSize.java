// Stand-in for the ad library's ad size value.
package unnamed;

public class AdSize {
}
