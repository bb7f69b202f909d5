/*
 * Builds ffmpeg argument lists in a CommandBuilder for editing tasks: rotating and flipping,
 * volume, dropping or replacing audio, mixing in music, cropping, format conversion, speed changes
 * and joining clips. Builders that take one clip put an optional -ss/-to pair from its valid range
 * before the -i it applies to. They normally end with -y and the output path. Joining works in one
 * of two ways: a list file from writeConcatListFile read by the concat demuxer, or a concat filter
 * graph where analyzeConcatFlags and findLargestAspectClip decide whether inputs need scaling.
 * Times are printed through formatSecondsWithTenths and formatDuration.
 */
package unnamed;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class CommandUtil {
    /**
     * 翻转和旋转
     */
    public static CommandBuilder buildRotateFlipCommand(String fromFile, MediaClip clip, View preview, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        // -ss and -to placed before -i seek within that input. Only a clip with 0 <= startMs <
        // endMs adds them; for example, 1500 to 4200 ms gives -ss 00:01.5 -to 00:04.2.
        if (hasValidTrim(clip)) {
            builder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }

        builder.add("-i").add(fromFile);

        String videoFilter = "";
        // View rotation in degrees, truncated to int. A single +360 maps -90 to 270. Angles other
        // than 0, 90, 180 and 270 leave only the flip filter chosen below.
        int rotation = (int) preview.getRotation();
        if (rotation < 0) {
            rotation += 360;
        }
        // Scale is truncated to int, so only values above -2 and at most -1 count as a flip. A
        // scale of -0.8 truncates to 0 and counts as no flip.
        int flipHorizontal = (int) preview.getScaleX();
        int flipVertical = (int) preview.getScaleY();

        if (flipHorizontal == -1 && flipVertical == -1) { // 水平和竖直同时翻转
            // 竖直翻转，水平翻转
            videoFilter = "vflip,hflip";


            // transpose=2 turns the frame 90 degrees counterclockwise and transpose=1 turns it
            // clockwise. Flipping both ways equals a 180 degree turn, so at rotation 180 the two
            // cancel and no filter is added.
            if (rotation == 90) {
                videoFilter = "transpose=2";
            } else if (rotation == 180) {
                videoFilter = "";
            } else if (rotation == 270) {
                videoFilter = "transpose=1";
            }
        } else if (flipHorizontal == -1) { // 水平翻转
            videoFilter = "hflip";
            if (rotation == 90) {
                videoFilter = "hflip" + ",transpose=1";
            } else if (rotation == 180) {
                videoFilter = "vflip";
            } else if (rotation == 270) {
                videoFilter = "hflip" + ",transpose=2";
            }
        } else if (flipVertical == -1) { // 竖直翻转
            videoFilter = "vflip";
            if (rotation == 90) {
                // transpose=0 and transpose=3 each combine a 90 degree turn with a vertical flip.
                videoFilter = "transpose=0";
            } else if (rotation == 180) {
                videoFilter = "hflip";
            } else if (rotation == 270) {
                videoFilter = "transpose=3";
            }
        } else { // 不翻转，只旋转
            if (rotation == 90) {
                videoFilter = "transpose=1";
            } else if (rotation == 180) {
                videoFilter = "vflip,hflip";
            } else if (rotation == 270) {
                videoFilter = "transpose=2";
            }
        }

        // With no rotation and no flip the filter stays empty and -vf is left out, so only the
        // trim applies.
        if (!TextUtils.isEmpty(videoFilter)) {
            builder.add("-vf").add(videoFilter);
        }

        return builder.add("-y").add(toFilePath); // 输出路径
    }

    /**
     * 调整音量
     * 0表示完全静音
     * 1表示原始音量不变
     * 1~无穷大表示原始音量的相对音量
     */
    public static CommandBuilder buildVolumeCommand(String fromFile, MediaClip clip, float volume, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            builder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }

        // The audio filter forces audio to be re-encoded, while -c:v copy keeps the video packets.
        // A float of 0.5 prints as volume=0.5.
        builder.add("-i").add(fromFile) // 输入文件
                .add("-af").add("volume=" + volume) // 0表示完全静音，1表示原始音量不变，1~无穷大表示原始音量的相对音量
                .add("-c:v").add("copy") // 视频流不变
                .add("-y").add(toFilePath); // 输出路径

        return builder;
    }

    /**
     * 仅保留视频
     */
    public static CommandBuilder buildCopyVideoCommand(String fromFile, MediaClip clip, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            builder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }
        builder.add("-i").add(fromFile) // 输入文件
                .add("-vcodec").add("copy") // 视频流不变
                .add("-an") // 去除音频
                .add("-y").add(toFilePath); // 输出路径

        return builder;
    }

    /**
     * 添加静音音轨
     */
    public static CommandBuilder buildSilentAudioCommand(String fromFile, MediaClip clip, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            builder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }
        // The trim options come before the first -i only, so they cut the video input. The lavfi
        // aevalsrc=0 input produces silence with no end, and -shortest stops the output when the
        // video ends.
        builder.add("-i").add(fromFile) // 输入文件
                .add("-f").add("lavfi") // 设置多媒体设备作为格式
                .add("-i").add("aevalsrc=0") // 生成静音音频
                .add("-c:v").add("copy") // 视频流不变
                .add("-shortest") // 找到最短的输入
                .add("-y").add(toFilePath); // 输出路径

        return builder;
    }

    /**
     * 给视频添加背景音乐
     */
    public static CommandBuilder buildMixAudioCommand(String videoFile, String audioFile, MediaClip clip, float sourceAudioVolume, float bgmAudioVolume, boolean keepOriginalVideoSpeed, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            builder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }
        // The trim applies only to the video input. The graph reads [0:a], so the video must have
        // an audio stream. amix with duration=first keeps the length of that source audio.
        builder.add("-i").add(videoFile) // 输入文件：视频，索引为0
                .add("-i").add(audioFile) // 输入文件：音频，索引为1
                .add("-filter_complex") // 使用复杂过滤器
                .add("[0:a]volume=" + sourceAudioVolume + "[a0];" +
                        "[1:a]volume=" + bgmAudioVolume + "[a1];" +
                        "[a0][a1]amix=inputs=2:duration=first[aout]") // 音频混合，音频0音量sourceAudioVolume，音频1音量bgmAudioVolume
                .add("-map").add("[aout]") // 输出音频索引
                .add("-c:v").add("copy") // 使用原始视频流
                .add("-map").add("0:v:0"); // 添加视频流索引0

        // -shortest ends the output at whichever of video and mixed audio is shorter.
        if (keepOriginalVideoSpeed)
            builder.add("-shortest");

        return builder.add("-preset").add("ultrafast") // 使用超快压缩
                .add("-tune").add("zerolatency") // 零延迟
                .add("-y").add(toFilePath); // 输出路径
    }

    /**
     * 给视频添加音频
     */
    public static CommandBuilder buildMergeCommand(String videoFile, String audioFile, MediaClip clip, float audioVolume, boolean applyAudioAligning, boolean keepOriginalVideoSpeed, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            builder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }
        // This suffix is used only with aligning. At 0 or below it is empty.
        String volume = audioVolume <= 0 ? "" : ",volume=" + audioVolume;
        // Without aligning, a volume of 0 or less becomes volume=0, which mutes; 0.8 gives
        // volume=0.8.
        String audioFilter = "volume=" + (audioVolume <= 0 ? 0 : audioVolume);

        if (applyAudioAligning) {
            // aresample with async=1 stretches or squeezes audio to fit its timestamps, starting
            // at pts 0. A volume of 0.8 appends ,volume=0.8, while 0 or less appends nothing and
            // leaves the level unchanged.
            audioFilter = "aresample=async=1:min_hard_comp=0.100000:first_pts=0" + volume;
        }

        // Video comes from the first input and audio only from the second, so the video's own
        // audio is dropped.
        builder.add("-i").add(videoFile) // 输入文件
                .add("-i").add(audioFile) // 音频文件
                .add("-map").add("0:v") // 选取第一个输入的视频流
                .add("-map").add("1:a") // 选取第二个输入的音频流
                .add("-c:v").add("copy") // 视频流不变
                .add("-af")
                .add(audioFilter);

        if (keepOriginalVideoSpeed) {
            builder.add(
                    "-shortest"
            );
        }

        return builder.add("-y").add(toFilePath); // 输出路径
    }

    /**
     * 合并视频
     */
    public static CommandBuilder buildConcatCommand(String filePath, String toFilePath) {
        // A trimMs of 0 skips -t, so the whole list is joined.
        return buildTrimmedConcatCommand(filePath, 0, toFilePath);
    }

    /**
     * 裁剪合并视频
     */
    public static CommandBuilder buildTrimmedConcatCommand(String filePath, int trimMs, String toFilePath) {
        CommandBuilder builder = new CommandBuilder();
        // filePath is a list file such as writeConcatListFile writes. -safe 0 lets it name
        // absolute paths, and -c copy joins without re-encoding, so the inputs need matching
        // codecs.
        builder.add("-f").add("concat") // 使用concat demuxer
                .add("-safe").add("0") // 忽略文件路径安全检测
                .add("-i").add(filePath) // 文本文件的路径
                .add("-c").add("copy"); // 输出流的copy
        if (trimMs > 0) {
            // -t after -i limits the output duration; 2500 ms gives 00:02.5.
            builder.add("-t").add(formatSecondsWithTenths(trimMs)); // 裁剪时长
        }
        return builder.add("-y").add(toFilePath); // 输出结果
    }

    /**
     * Joins clips through the concat filter, re-encoding them. Each clip with a path becomes one
     * input with its own trim. If a clip's audio presence differs from the first clip's, a warning
     * is logged and the command is cleared and returned empty, which callers need to check. With
     * fewer than two clips every flag stays false, so the result is also empty.
     */
    public static CommandBuilder buildConcatVideosCommand(List<VideoClip> clips, String toFilePath) {
        CommandBuilder cmd = new CommandBuilder();

        int inputCount = 0;
        for (VideoClip clip : clips) {
            if (clip == null || TextUtils.isEmpty(clip.path)) {
                continue;
            }
            // inputCount becomes concat's n, so it counts only clips with a path.
            inputCount++;
            if (hasValidTrim(clip)) {
                cmd.add("-ss").add(formatSecondsWithTenths(clip.startMs))
                        .add("-to").add(formatSecondsWithTenths(clip.endMs));
            }
            cmd.add("-i").add(clip.path);
        }

        StringBuilder filterComplexBuilder = new StringBuilder();
        // The flags compare every clip with the first one only.
        ConcatFlags concatFlags = analyzeConcatFlags(clips);

        if (concatFlags.sameAudioPresence) {
            boolean withAudio = concatFlags.hasAudio;
            // Inputs are numbered as they were added, so skipped clips take no number.
            int input = 0;
            // When all sizes match, the pads go straight to concat. Two clips with audio give
            // [0:v][0:a][1:v][1:a]concat=n=2:v=1:a=1[v][a].
            if (concatFlags.sameResolution) { // same resolution
                for (int i = 0; i < clips.size(); i++) {
                    VideoClip clip = clips.get(i);
                    if (clip == null || TextUtils.isEmpty(clip.path)) {
                        continue;
                    }
                    filterComplexBuilder.append("[").append(input).append(":v]");
                    if (withAudio) {
                        filterComplexBuilder.append("[").append(input).append(":a]");
                    }
                    input++;
                }
            } else {
                // When sizes differ, the clip with the widest aspect ratio sets the target frame.
                VideoClip sampleClip = findLargestAspectClip(clips);
                if (sampleClip != null) {
                    StringBuilder tempBuilder = new StringBuilder();
                    // For example, a 1920x1080 target gives 1920:1080.
                    String scaleSize = sampleClip.width + ":" + sampleClip.height;

                    for (int i = 0; i < clips.size(); i++) {
                        VideoClip clip = clips.get(i);
                        if (clip == null || TextUtils.isEmpty(clip.path)) {
                            continue;
                        }
                        // A clip at another size gets a chain that fits it inside the target, pads
                        // it centred, then sets square pixels and the target's display aspect. For
                        // example, target 1920x1080 and a 1080x1920 clip at input 1 gives
                        // [1:v]scale=1920:1080:force_original_aspect_ratio=decrease,pad=1920:1080:(ow-iw)/2:(oh-ih)/2,setsar=1,setdar=1.7777778[1v];
                        // The label uses the list index i, which stays unique.
                        if (!clip.equals(sampleClip) && !sameResolution(clip, sampleClip)) {
                            filterComplexBuilder.append("[").append(input).append(":v]")
                                    .append("scale=").append(scaleSize).append(":force_original_aspect_ratio=decrease,")
                                    .append("pad=").append(scaleSize).append(":(ow-iw)/2:(oh-ih)/2,setsar=1,setdar=").append(sampleClip.getAspectRatio()).append("[")
                                    .append(i).append("v]").append(";");
                            tempBuilder.append("[").append(i).append("v]").append(withAudio ? "[" + (input) + ":a]" : "");
                        } else {
                            tempBuilder.append("[").append(input).append(":v]").append(withAudio ? "[" + input + ":a]" : "");
                        }
                        input++;
                    }
                    // The pad list comes after all the scale chains, so each chain is closed by
                    // ';' before concat reads the labels.
                    filterComplexBuilder.append(tempBuilder);
                }
            }
            // n is the number of inputs added, so it matches the number of pad groups listed.
            if (withAudio) {
                filterComplexBuilder
                        .append("concat=n=").append(inputCount)
                        .append(":v=1:a=1[v][a]");
                // -map takes the graph outputs [v] and [a] in place of the raw input streams.
                cmd.add("-filter_complex").add(filterComplexBuilder)
                        .add("-map").add("[v]")
                        .add("-map").add("[a]");
            } else {
                filterComplexBuilder
                        .append("concat=n=").append(inputCount)
                        .append(":v=1[v]");
                cmd.add("-filter_complex").add(filterComplexBuilder)
                        .add("-map").add("[v]");
            }
            cmd.add("-preset").add("ultrafast") // 使用超快压缩
                    .add("-tune").add("zerolatency") // 零延迟
                    .add("-y").add(toFilePath); // 输出结果
        } else {
            Log.w("COMMAND_UTIL", "all video files have not the same audio");
            // The cleared, empty command is the only failure signal this method returns.
            cmd.clear();
        }
        return cmd;
    }

    /**
     * True only when the list has at least two clips and each later clip matches the first in
     * hasAudio. A single clip gives false, and an empty list throws from get(0).
     */
    public static boolean allHaveSameAudio(List<VideoClip> clips) {
        VideoClip firstClip = clips.get(0);

        boolean result = false;
        for (int i = 1; i < clips.size(); i++) {
            result = clips.get(i).hasAudio == firstClip.hasAudio;
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * True only when the first clip has a path and every later clip has an equal path. One clip
     * gives false, and an empty list throws from get(0).
     */
    public static boolean allHaveSameSource(List<VideoClip> clips) {
        VideoClip firstVideoInfo = clips.get(0);
        boolean result = false;
        for (int i = 1; i < clips.size(); i++) {
            VideoClip nextVideo = clips.get(i);
            result = firstVideoInfo.path != null && firstVideoInfo.path.equals(nextVideo.path);
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Sizes on clip2 must also be positive, so two clips of unknown (0) size never count as the
     * same.
     */
    private static boolean sameResolution(VideoClip clip1, VideoClip clip2) {
        return clip1.width == clip2.width && clip2.width > 0 && clip1.height == clip2.height && clip2.height > 0;
    }

    /**
     * Each flag ends true only if every later clip matched the first. hasAudio copies the first
     * clip's value only when audio presence matched, and otherwise stays false.
     */
    private static ConcatFlags analyzeConcatFlags(List<VideoClip> clips) {
        ConcatFlags flags = new ConcatFlags();
        if (clips.size() > 1) {
            // failed[k] marks a check that already failed, so a later matching clip cannot set
            // its flag back to true. Each clip is compared with the first one only.
            boolean[] failed = new boolean[4];

            VideoClip infoStart = clips.get(0);

            for (int i = 1; i < clips.size(); i++) {
                VideoClip info = clips.get(i);
                if (!failed[0]) {
                    flags.sameResolution = sameResolution(info, infoStart);
                    if (!flags.sameResolution)
                        failed[0] = true;
                }

                if (!failed[1]) {
                    flags.sameFrameRate = info.frameRate == infoStart.frameRate && infoStart.frameRate > 0;
                    if (!flags.sameFrameRate)
                        failed[1] = true;
                }

                if (!failed[2]) {
                    flags.sameAudioPresence = info.hasAudio == infoStart.hasAudio;
                    if (!flags.sameAudioPresence)
                        failed[2] = true;
                }
            }

            if (flags.sameAudioPresence)
                flags.hasAudio = infoStart.hasAudio;
        }
        return flags;
    }

    /**
     * The strict > keeps the earliest clip on ties. A clip with height 0 counts as 0.5625. Ratios
     * of 0.5625, 1.78 and 1.33 pick the second clip.
     */
    private static VideoClip findLargestAspectClip(List<VideoClip> clips) {
        VideoClip sampleInfo = clips.get(0);
        // find largest aspect ratio
        for (int i = 1; i < clips.size(); i++) {
            VideoClip info = clips.get(i);
            if (info.getAspectRatio() > sampleInfo.getAspectRatio()) {
                sampleInfo = info;
            }
        }
        return sampleInfo;
    }

    /**
     * 视频文件连接
     */
    public static CommandBuilder buildConcatFilterCommand(List<MediaClip> inputVideoFiles, boolean addAudio, String outputFileName) {
        CommandBuilder commandBuilder = new CommandBuilder();
        int inputCount = 0;
        for (MediaClip file : inputVideoFiles) {
            if (file == null || TextUtils.isEmpty(file.path)) {
                continue;
            }
            if (hasValidTrim(file)) {
                commandBuilder.add("-ss").add(formatSecondsWithTenths(file.startMs)) // 开始时间
                        .add("-to").add(formatSecondsWithTenths(file.endMs)); // 结束时间
            }
            commandBuilder.add("-i").add(file.path);
            inputCount++;
        }

        // n counts only clips with a path, which equals the number of -i options added. Inputs
        // reach concat without any scaling.
        String filterComplex = "concat=n=" + inputCount; // n可以设置为2，3，4...
        if (addAudio) {
            filterComplex += ":v=1:a=1[v][a]";
        } else {
            filterComplex += ":v=1[v]";
        }
        commandBuilder.add("-filter_complex").add(filterComplex).add("-map").add("[v]");
        if (addAudio) {
            commandBuilder.add("-map").add("[a]");
        }
        commandBuilder.add("-preset").add("ultrafast") // 使用超快压缩
                .add("-tune").add("zerolatency") // 零延迟
                .add("-y").add(outputFileName); // 输出路径

        return commandBuilder;
    }

    /**
     * 音频文件连接
     */
    public static CommandBuilder buildAudioConcatCommand(List<MediaClip> inputFiles, String outputFileName) {
        CommandBuilder commandBuilder = new CommandBuilder();
        int inputCount = 0;

        for (MediaClip file : inputFiles) {
            if (file == null || TextUtils.isEmpty(file.path)) {
                continue;
            }
            if (hasValidTrim(file)) {
                commandBuilder.add("-ss").add(formatSecondsWithTenths(file.startMs)) // 开始时间
                        .add("-to").add(formatSecondsWithTenths(file.endMs)); // 结束时间
            }
            commandBuilder.add("-i").add(file.path);
            inputCount++;
        }

        // v=0:a=1 joins audio only, one audio segment per input.
        String filterComplex = "concat=n=" + inputCount + ":v=0:a=1[a]";

        commandBuilder.add("-filter_complex").add(filterComplex).add("-map").add("[a]");

        commandBuilder.add("-q:a").add("1") // 编码设置
                .add("-preset").add("ultrafast") // 使用超快压缩
                .add("-tune").add("zerolatency") // 零延迟
                .add("-y").add(outputFileName); // 输出路径

        return commandBuilder;
    }

    /**
     * 裁剪视频
     */
    public static CommandBuilder buildCropCommand(String inputVideo, MediaClip clip, Rect cropRect, String outputFileName) {
        CommandBuilder commandBuilder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            commandBuilder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }

        // The crop string is width:height:x:y taken from the Rect. Rect(100, 50, 740, 530) gives
        // crop=640:480:100:50.
        commandBuilder
                .add("-i").add(inputVideo) // 输入文件
                .add("-vf").add("crop=" + cropRect.width() + ":" + cropRect.height() + ":" + // 裁剪
                        cropRect.left + ":" + cropRect.top) // 裁剪参数
                .add("-threads").add(5) // 线程数
                .add("-preset").add("ultrafast") // 使用超快压缩
                .add("-strict").add("experimental") // 允许实验性编码器
                .add("-y").add(outputFileName); // 输出路径

        return commandBuilder;
    }

    /**
     * 视频格式转换
     *
     * @param hasAudio 输出为mov时使用mp3音频编码
     */
    public static CommandBuilder buildConvertCommand(String inputVideo, MediaClip clip, boolean hasAudio, String outputFileName) {
        CommandBuilder commandBuilder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            commandBuilder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }

        commandBuilder
                .add("-i").add(inputVideo); // 输入文件
        // The extension check ignores case. flv re-encodes video to H.264. mov with hasAudio
        // re-encodes audio to mp3. Everything else is stream-copied.
        String lowerName = outputFileName.toLowerCase();
        if (lowerName.endsWith("flv")) {
            commandBuilder.add("-c:v").add("h264");// 视频编解码器
        } else {
            if (hasAudio && lowerName.endsWith("mov")) {
                commandBuilder.add("-c:a").add("mp3"); // 音频编解码器
            } else {
                commandBuilder.add("-c").add("copy"); // 流不变
            }
        }
        commandBuilder
                .add("-strict").add("experimental") // 允许实验性编码器
                .add("-y").add(outputFileName); // 输出路径

        return commandBuilder;
    }

    /**
     * 视频快慢速播放
     */
    public static CommandBuilder buildVideoSpeedCommand(String inputVideo, MediaClip clip, float speed, String outputFileName) {
        CommandBuilder commandBuilder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            commandBuilder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }

        // setpts scales timestamps by 1/speed. Speed 2 gives setpts=0.5*PTS, which plays twice as
        // fast, and 0.5 gives setpts=2.0*PTS. Audio is dropped by -an.
        commandBuilder
                .add("-i").add(inputVideo) // input file
                .add("-filter_complex").add("[0:v]setpts=" + (1f / speed) + "*PTS") // control video play speed
                .add("-an") // 去除音频
                .add("-preset").add("ultrafast") // 超快压缩
                .add("-tune").add("zerolatency") // 零延迟
                .add("-y").add(outputFileName); // output file

        return commandBuilder;
    }


    /**
     * 音视频快慢速播放
     */
    public static CommandBuilder buildSpeedCommand(String inputVideo, MediaClip clip, float speed, String outputFileName) {
        CommandBuilder commandBuilder = new CommandBuilder();
        if (hasValidTrim(clip)) {
            commandBuilder.add("-ss").add(formatSecondsWithTenths(clip.startMs)) // 开始时间
                    .add("-to").add(formatSecondsWithTenths(clip.endMs)); // 结束时间
        }

        // Uses the same video timing as buildVideoSpeedCommand plus an atempo chain on [0:a], so
        // the input needs an audio stream. Speed 3 gives
        // setpts=0.33333334*PTS[v];[0:a]atempo=2.0,atempo=1.5[a].
        commandBuilder
                .add("-i").add(inputVideo) // input file
                .add("-filter_complex").add("[0:v]setpts=" + (1f / speed) + "*PTS[v];[0:a]" + buildTempoFilter(speed) + "[a]") // control audio and video play speed
                .add("-map").add("[v]") // video stream index
                .add("-map").add("[a]") // audio stream index
                .add("-preset").add("ultrafast") // 超快压缩
                .add("-tune").add("zerolatency") // 零延迟
                .add("-y").add(outputFileName); // output file

        return commandBuilder;
    }

    private static String buildTempoFilter(float speed) {
        String result;
        // Below 0.25 the audio keeps its normal tempo while the video still changes speed.
        if (speed < 0.25) {
            result = "atempo=1.0";
        } else {
            result = "atempo=" + speed;
        }
        // From 0.25 up to 0.5 the tempo is split into 0.5 and speed/0.5, e.g. 0.4 gives
        // atempo=0.5,atempo=0.8; below 0.25 the fallback above stays. Above 2 it is split into
        // 2.0 and speed/2, e.g. 3 gives atempo=2.0,atempo=1.5. Otherwise one stage is used.
        if (speed >= 0.25 && speed < 0.5f) {
            result = "atempo=0.5,atempo=" + (speed / 0.5f);
        } else if (speed > 2.0f) {
            result = "atempo=2.0,atempo=" + (speed / 2.0f);
        }
        return result;
    }

    /**
     * Writes a concat demuxer list. Each clip with a path gives a file line, and a valid range
     * adds inpoint, outpoint and duration in seconds. A clip from 1500 to 4000 ms gives inpoint
     * 1.5, outpoint 4.0 and duration 2.5. Lines end in CRLF, and the file replaces any earlier one
     * at outputFile.
     */
    public static void writeConcatListFile(List<MediaClip> mediaClips, String outputFile) {
        StringBuilder builder = new StringBuilder();
        for (MediaClip info : mediaClips) {
            if (info == null || TextUtils.isEmpty(info.path)) {
                continue;
            }
            // escape apostrophes
            builder.append("file '").append(info.path.replace("'", "'\\''")).append("'\r\n");
            if (hasValidTrim(info)) {
                builder.append("inpoint ").append(info.startMs / 1000f).append("\r\n");
                builder.append("outpoint ").append(info.endMs / 1000f).append("\r\n");
                builder.append("duration ").append((info.endMs - info.startMs) / 1000f).append("\r\n");
            }
        }
        writeTextFile(builder.toString(), outputFile);// 文本文件的路径
    }

    /**
     * Deletes any existing file, then writes the text as UTF-8. Every error is caught and dropped,
     * so the method returns normally whether or not the file was written.
     */
    private static void writeTextFile(String text, String filePath) {
        FileOutputStream outputStream = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            outputStream = new FileOutputStream(file);
            outputStream.write(text.getBytes("UTF-8"));
            outputStream.flush();
        } catch (Throwable ignored) {
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignore) {

                }
            }
        }
    }

    /**
     * A null clip counts as untrimmed.
     */
    private static boolean hasValidTrim(MediaClip mediaClip) {
        return mediaClip != null && mediaClip.hasValidRange();
    }

    /**
     * Formats milliseconds as [HH:]MM:SS.t with tenths truncated, not rounded. 65350 gives 01:05.3
     * and 3725450 gives 01:02:05.4.
     */
    private static String formatSecondsWithTenths(long milliseconds) {
        int tenths = (int) (milliseconds % 1000 / (100));
        return formatDuration(null, milliseconds / 1000) + "." + tenths;
    }

    /**
     * Splits seconds into hours, minutes and seconds; hours are printed only when nonzero. A given
     * builder is cleared and reused, and null gets a new one. Locale.US keeps the digits ASCII.
     * 3725 gives 01:02:05 and 59 gives 00:59.
     */
    private static String formatDuration(StringBuilder stringBuilder, long seconds) {
        final long hours;
        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        } else {
            hours = 0;
        }

        final long minutes;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        } else {
            minutes = 0;
        }

        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(8);
        } else {
            stringBuilder.setLength(0);
        }
        Formatter formatter = new Formatter(stringBuilder, Locale.US);
        if (hours > 0) {
            return formatter.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds).toString();
        }
        return formatter.format("%1$02d:%2$02d", minutes, seconds).toString();
    }
}
