// Stand-in for the ad library's recycler settings: 0 = a touch stops the auto scroll.
package androidx.appcompat.recycler;

public class RecyclerConfig {

    public static int pollResumeOnTouch = 0;
}
