package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects ffmpeg arguments in order; each value is added as its string form.
 */
public class CommandBuilder implements FfmpegCommand {
    private final List<String> arguments = new ArrayList<>();

    public CommandBuilder add(Object argument) {
        arguments.add(String.valueOf(argument));
        return this;
    }

    public void clear() {
        arguments.clear();
    }

    @Override
    public String[] getCommand() {
        return arguments.toArray(new String[0]);
    }
}
