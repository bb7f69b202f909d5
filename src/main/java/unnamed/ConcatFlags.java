/*
 * Results of comparing clips with the first clip before a concat.
 */
package unnamed;

final class ConcatFlags {
    boolean sameResolution, sameFrameRate, sameAudioPresence, hasAudio;
}
