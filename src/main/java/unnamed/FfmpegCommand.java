package unnamed;

/**
 * An ffmpeg argument list, without the program name.
 */
public interface FfmpegCommand {
    String[] getCommand();
}
