/*
 * Holds a media file's path, duration, trim range, stored and display dimensions, rotation and
 * frame rate. loadAsync fills these on a new thread, first from MediaMetadataRetriever and then
 * from MediaExtractor. The display size is the stored size, with width and height swapped for a 90
 * or 270 degree rotation. copy, copyTo and copyFrom move this state between instances. A Task
 * passed to loadAsync runs on that worker thread after both readers finish, whether or not loading
 * succeeded, so it should check isInvalid.
 */
package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Metadata of one media file, filled by loadAsync on a worker thread. Until loading finishes,
 * every numeric field except minDuration is zero and isInvalid() is true.
 */
public class VideoInfo {

	private String path;
	private long duration;
	private long startTime;
	private long endTime;
	/**
	 * Floor for how short a selection may be, in the same milliseconds as duration. loadAsync
	 * lowers it to the clip's duration when the clip is shorter.
	 */
	private long minDuration = 500;

	private boolean hasVideo;
	private boolean hasAudio;
	private int width;
	private int height;
	private int displayWidth;
	private int displayHeight;
	private int rotation;
	private int frameRate;
	private boolean invalid;
	

	public VideoInfo(String path)
	{
		this.path = path;
	}
	public VideoInfo()
	{
		this(null);
	}

	public long getMinDuration()
	{
		return minDuration;
	}
	public long getStartTime()
	{
		return startTime;
	}
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	public long getEndTime()
	{
		return endTime;
	}
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public boolean hasAudio()
	{
		return hasAudio;
	}

	public int getWidth()
	{
		return width;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getFrameRate()
	{
		return frameRate;
	}

	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}

	public boolean isInvalid()
	{
		// Also true whenever duration is zero or negative, which includes an instance that has not
		// been loaded yet.
		return invalid || duration <= 0;
	}



	public boolean isRotated()
	{
		// True when the display size is the stored size swapped and both are positive, e.g.
		// 1920x1080 stored with display 1080x1920, or when rotation is 90 or 270. A square video
		// also passes the first test.
		return (width == displayHeight && width > 0 && height == displayWidth && height > 0) || rotation == 90 || rotation == 270;
	}

	public VideoInfo copy()
	{
		VideoInfo vi = new VideoInfo();
		vi.minDuration = minDuration;
		vi.startTime = startTime;
		vi.endTime = endTime;
		vi.duration = duration;
		vi.hasAudio = hasAudio;
		vi.width = width;
		vi.height = height;
		vi.displayWidth = displayWidth;
		vi.displayHeight = displayHeight;
		vi.rotation = rotation;
		vi.frameRate = frameRate;
		vi.path = path;
		vi.invalid = invalid;
		return vi;
	}
	public void copyTo(VideoInfo vi)
	{
		vi.minDuration = minDuration;
		vi.startTime = startTime;
		vi.endTime = endTime;
		vi.duration = duration;
		vi.hasAudio = hasAudio;
		vi.width = width;
		vi.height = height;
		vi.displayWidth = displayWidth;
		vi.displayHeight = displayHeight;
		vi.rotation = rotation;
		vi.frameRate = frameRate;
		vi.path = path;
		vi.invalid = invalid;
	}
	public void copyFrom(VideoInfo vi)
	{
		minDuration = vi.minDuration;
		startTime = vi.startTime;
		endTime = vi.endTime;
		duration = vi.duration;
		hasAudio = vi.hasAudio;
		width = vi.width;
		height = vi.height;
		displayWidth = vi.displayWidth;
		displayHeight = vi.displayHeight;
		rotation = vi.rotation;
		frameRate = vi.frameRate;
		path = vi.path;
		invalid = vi.invalid;
	}

	/**
	 * Fields are written from the new thread without synchronization, so other threads should read
	 * them only after the task has run. Each call starts a fresh thread and reads the file again.
	 */
	public void loadAsync(final Task task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever mediaMetadataRetriever = null;
				try {
					mediaMetadataRetriever = new MediaMetadataRetriever();
					mediaMetadataRetriever.setDataSource(path);
					String hasVideoStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
					String hasAudioStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
					hasVideo = hasVideoStr != null && hasVideoStr.equalsIgnoreCase("yes");
					hasAudio = hasAudioStr != null && hasAudioStr.equalsIgnoreCase("yes");
					width = ParseUtils.parseIntOr(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
					height = ParseUtils.parseIntOr(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
					duration = ParseUtils.parseLongOr(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
					// Never raises the minimum: a 300 ms clip gets 300, while a 10 s clip keeps
					// the current value, e.g. 500.
					minDuration = duration < minDuration ? duration : minDuration;
					// Loading resets the trim range to the whole clip, replacing any earlier
					// setStartTime or setEndTime.
					startTime = 0;
					endTime = duration;
					rotation = ParseUtils.parseIntOr(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
					// For a 1920x1080 stream with rotation 90, the display size becomes 1080x1920;
					// 0 or 180 keep the stored size.
					if (rotation == 90 || rotation == 270) {
						displayWidth = height;
						displayHeight = width;
					} else {
						displayWidth = width;
						displayHeight = height;
					}
					invalid = false;
				} catch (Throwable t) {
					// Fields assigned before the failure keep their new values, but isInvalid
					// reports true either way.
					invalid = true;
				} finally {
					if (mediaMetadataRetriever != null) {
						try {
							mediaMetadataRetriever.release();
						} catch (Throwable e) {

						}
					}
				}
				// Runs even after a metadata failure, because it opens the file separately; it
				// needs path to name an existing local file.
				readFrameRate();
				if(task != null) {
					task.run();
				}
			}

		}).start();
	}


	private void readFrameRate()
	{
		MediaExtractor mediaExtractor = null;
		try {
			// A path that is not an existing file leaves frameRate unchanged; a null path throws
			// here and is caught.
			if(new File(path).exists()) {
				mediaExtractor = new MediaExtractor();
				mediaExtractor.setDataSource(path);
				MediaFormat vtf = MediaTrackUtils.findVideoFormat(mediaExtractor);
				if (vtf != null) {
					// A video track without KEY_FRAME_RATE sets 0, while finding no video format
					// leaves the previous value.
					frameRate = vtf.containsKey(MediaFormat.KEY_FRAME_RATE) ? vtf.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
				}
			}
		} catch (Throwable t) {

		} finally {
			if (mediaExtractor != null){
				try {
					mediaExtractor.release();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Callback for loadAsync whose run does nothing by default, so subclasses override run. video
	 * holds only what the constructor was given; loadAsync does not set it.
	 */
	public static class Task implements Runnable
	{
		protected VideoInfo video;
		protected Task()
		{
			this(null);
		}
		protected Task(VideoInfo video)
		{
			this.video = video;
		}
		@Override
		public void run() {

		}
	}
}
