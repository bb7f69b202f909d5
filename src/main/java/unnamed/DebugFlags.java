package unnamed;

/** The obfuscator's branch flag; always false unless a caller flips it. */
public class DebugFlags {
    public static boolean enabled;
}
