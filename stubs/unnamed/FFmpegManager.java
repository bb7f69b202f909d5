// Stand-in for the ffmpeg wrapper library's manager (no served package runs ffmpeg on this host):
// runs each argument array with the ffmpeg executable (system property "ffmpeg.program", else
// "ffmpeg" looked up on PATH) through ProcessBuilder, stderr merged into stdout, and posts the
// callbacks to the main thread: onStart, onProgressOutput for every output line, then onSuccess
// (exit status 0) or onFailure with the whole output, then onFinish; a cancelled run gets onCancel
// instead. loadBinary throws FFmpegNotSupportedException when no executable is found.
// The screens call isRunning() only from onDestroy, for its effect: it stops a running command;
// isReady() tells whether a command is under way (asked before offering to abandon an export).
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsupport.ffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FFmpegManager {
    public static final String PROGRAM_PROPERTY = "ffmpeg.program";

    private static FFmpegManager instance;

    private String program;
    private volatile FFmpegTask runningTask;

    public static synchronized FFmpegManager getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegManager();
        }
        return instance;
    }

    /**
     * @param program the ffmpeg executable, a path or a name on PATH; null takes the system
     *                property, else "ffmpeg"
     */
    public void loadBinary(String program, final PlaybackListener listener) throws FFmpegNotSupportedException {
        String name = program != null ? program : System.getProperty(PROGRAM_PROPERTY, "ffmpeg");
        String path = findProgram(name);
        if (path == null) {
            throw new FFmpegNotSupportedException("ffmpeg executable not found: " + name);
        }
        this.program = path;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadSuccess();
                }
            });
        }
    }

    public void execute(Map<String, String> env, String[] cmd, final ProcessListener handler) {
        final FFmpegTask task = new FFmpegTask();
        runningTask = task;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final List<String> command = new ArrayList<>();
        command.add(program != null ? program : System.getProperty(PROGRAM_PROPERTY, "ffmpeg"));
        command.addAll(Arrays.asList(cmd));
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (env != null) {
            builder.environment().putAll(env);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int exitCode = -1;
                try {
                    Process process = builder.start();
                    if (task.attach(process)) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append('\n');
                            final String outputLine = line;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onProgressOutput(outputLine);
                                }
                            });
                        }
                    }
                    exitCode = process.waitFor();
                } catch (Exception e) {
                    output.append(e).append('\n');
                }
                final boolean success = exitCode == 0;
                final boolean ended = task.markFinished();
                if (runningTask == task) {
                    runningTask = null;
                }
                final String message = output.toString();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ended) {
                            handler.onCancel();
                            return;
                        }
                        if (success) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                        task.onFinish(success);
                    }
                });
            }
        }, "ffmpeg").start();
    }

    /**
     * Stops the running command, if any, then reports the given task finished.
     */
    public void cancelTask(FFmpegTask task) {
        FFmpegTask running = runningTask;
        if (running != null && running != task) {
            stop(running);
        }
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Stops the running command; returns whether there was one.
     */
    public boolean isRunning() {
        FFmpegTask running = runningTask;
        if (running == null) {
            return false;
        }
        stop(running);
        return true;
    }

    /**
     * Whether a command is under way.
     */
    public boolean isReady() {
        return runningTask != null;
    }

    private void stop(FFmpegTask running) {
        running.cancel(true);
        if (runningTask == running) {
            runningTask = null;
        }
    }

    private static String findProgram(String name) {
        if (name.indexOf(File.separatorChar) >= 0) {
            return new File(name).canExecute() ? name : null;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute()) {
                    return file.getPath();
                }
            }
        }
        return null;
    }
}
