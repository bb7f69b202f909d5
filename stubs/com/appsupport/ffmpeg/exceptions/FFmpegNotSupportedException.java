// Stand-in for the ffmpeg wrapper library's exception (no served package runs ffmpeg on this host):
// thrown by FFmpegManager.loadBinary when no ffmpeg executable is found.
package com.appsupport.ffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
