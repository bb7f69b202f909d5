package unnamed;

/**
 * Told by ShakeDetector of each counted shake; count restarts at 1 after 3 s without a shake.
 */
public interface ShakeListener {
    void onShake(int count);
}
