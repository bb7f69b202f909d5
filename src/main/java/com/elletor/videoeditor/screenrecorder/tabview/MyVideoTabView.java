/*
 * Lists the recordings in the app's video storage folder, with a header row, an optional ad row,
 * record and stop controls and pull-to-refresh. loadItems merges the file listing with a metadata
 * cache held by mediaHelper. showContent builds the views and an adapter over that list, and later
 * refreshes run loadItems again through LoadVideosTask and swap the adapter's contents. Event-bus
 * callbacks keep the record and stop buttons and the elapsed time in step with recording, and put
 * each new video file just below the header. selectedVideo and selectedPosition carry the row
 * picked from a row's controls into the rename and delete dialogs.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.appsupport.mediapicker.glide.GlideRequests;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.EditVideoActivity;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.OverlayActivity;
import com.elletor.videoeditor.screenrecorder.activity.SimpleVideoActivity;
import com.elletor.videoeditor.screenrecorder.activity.SuperActivity;
import com.elletor.videoeditor.screenrecorder.services.MediaRecorderService;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AbstractVideoAdapter;
import unnamed.AdBindable;
import unnamed.AdPlacement;
import unnamed.AdRenderer;
import unnamed.ActivityUtils;
import unnamed.DefaultSegment;
import unnamed.DimensionUtils;
import unnamed.ImageOptions;
import unnamed.ItemListAdapter;
import unnamed.KeyboardUtils;
import unnamed.MediaScanUtils;
import unnamed.ParseUtils;
import unnamed.PremiumPreferences;
import unnamed.StorageDirs;
import unnamed.StringUtils;
import unnamed.TaskUtils;
import unnamed.TimeFormatter;
import unnamed.TimeRange;
import unnamed.ToastHelper;
import unnamed.ScheduledSegment;

/** My Video tab */
public class MyVideoTabView extends MyMediaTabView<ScheduledSegment>
		implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		ItemListAdapter.ItemListener {

	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private View recordButton;
	private View stopButton;
	private TextView timeText;

	private AbstractVideoAdapter adapter;

	/**
	 * Matched as plain name suffixes with no dot. getVideoFileList lower-cases the name first and
	 * onHandleEventBus does not, so there "CLIP.MP4" is not taken as a video.
	 */
	private List<String> videoExtensions = Arrays.asList("mp4", "flv", "avi", "wmv", "mkv", "mov", "ogv");

	// Selected video file
	private ScheduledSegment selectedVideo;
	/**
	 * Adapter position of selectedVideo at the moment a row's control was tapped; the rename
	 * dialog redraws that row by it.
	 */
	private int selectedPosition;

	public MyVideoTabView(Activity activity) {
		super(activity);
		load();
	}

	/**
	 * Runs inside LoadVideosTask.doInBackground, off the main thread. With videos, index 0 is the
	 * header; index 1 holds the ad item for non-premium users when at least one video exists.
	 */
	@Override
	protected ArrayList<ScheduledSegment> loadItems() {
		// Null, not an empty list, when the folder holds no matching file or cannot be listed.
		final List<File> videos = getVideoFileList();
		final ArrayList<ScheduledSegment> items;
		if (videos != null && videos.size() > 0) {
			final ArrayList<String> deletedCachePaths = new ArrayList<>();
			// Check removed videos in cache
			final List<String> currentPaths = new ArrayList<>();
			for (File file : videos) {
				currentPaths.add(file.getPath());
			}
			// The cache call gets the paths now on disk and also fills deletedCachePaths, which
			// deleteByIds uses below; an empty result sends every file through the full scan.
			items = mediaHelper.loadVideoFiles(currentPaths, deletedCachePaths);
			// Files whose metadata can't be read, or whose duration, width or height is 0, are
			// left out of both the list and the cache.
			if (items.isEmpty()) {
				// Sort videos by modified time
				sortByModified(videos);
				// Read metadata of every video
				for (File file : videos) {
					try {
						final ScheduledSegment video = new ScheduledSegment(file.getPath(), file.getName(), file.length(), file.lastModified());
						if (readMetadata(file.getPath(), video)) {
							items.add(video);
						}
					} catch (Throwable e) {
						// Ignore
					}
				}
				// Save items to cache
				mediaHelper.saveVideoFiles(items);
			} else {
				// The paths left in currentPaths after the cache call are treated as new, and each
				// is inserted at index 0, so of paths A then B, B ends up first in the list.
				if (currentPaths.size() > 0) {
					final ArrayList<ScheduledSegment> newItems = new ArrayList<>();
					for (String path : currentPaths) {
						final File file = new File(path);
						final ScheduledSegment video = new ScheduledSegment(file.getPath(), file.getName(), file.length(), file.lastModified());
						if (readMetadata(file.getPath(), video)) {
							items.add(0, video);
							newItems.add(0, video);
						}
					}
					// Save new items to cache
					mediaHelper.saveVideoFiles(newItems);
				}
			}
			// Remove deleted videos
			mediaHelper.deleteByIds(deletedCachePaths);
		} else {
			items = new ArrayList<>();
		}

		// No video: the empty view shows instead of a list with the header alone.
		if (items.isEmpty()) {
			return items;
		}
		// Header item first, then an ad item for non-premium users
		items.add(0, new DefaultSegment());
		// Example: one video gives [header, ad, video] for a non-premium user and [header, video]
		// for a premium one.
		if (!PremiumPreferences.isPremium(activity) && items.size() > 1) {
			items.add(1, new AdVideoItem());
		}
		return items;
	}

	@Override
	protected void showContent(ArrayList<ScheduledSegment> items) {
		// The fields set here stay null until this runs, and the event-bus callbacks and
		// LoadVideosTask read them.
		super.showContent(items);

		final LayoutInflater inflater = LayoutInflater.from(activity);
		// attachToRoot is false because the view is added by hand at the end, after the adapter is
		// set.
		final View contentView = inflater.inflate(R.layout.layout_video_recycler_view, this, false);
		refreshLayout = contentView.findViewById(R.id.swipe_layout);
		refreshLayout.setColorSchemeResources(R.color.colorPrimary);

		recyclerView = contentView.findViewById(R.id.recycler_listView);
		recordButton = contentView.findViewById(R.id.btn_record);
		stopButton = contentView.findViewById(R.id.btn_stop);
		timeText = contentView.findViewById(R.id.text_time);

		recordButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);

		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setHasFixedSize(true);

		// The application context ties image requests to the app rather than to this activity's
		// lifecycle.
		final GlideRequests imageLoader = GlideApp.with(this
				.getContext()
				.getApplicationContext());
		// Thumbnails are cropped to fill the frame and given corners rounded by 3 dp.
		final ImageOptions options = (ImageOptions) new ImageOptions()
				.placeholder(R.drawable.ic_placeholder_movie)
				.error(R.drawable.ic_placeholder_movie)
				.centerCrop()
				.transform(new Transformation[] {
						new CenterCrop(),
						new RoundedCorners(DimensionUtils.dpToPx(activity, 3f))
				})
				.lock();

		adapter = new AbstractVideoAdapter(activity, items, imageLoader, options) {
			@Override
			protected void onItemAction(View v, ScheduledSegment videoFile, int position) {
				// The tapped row's item and position are stored first, so the rename and delete
				// dialogs opened from the popup menu act on that row.
				selectedVideo = videoFile;
				selectedPosition = position;
				if (selectedVideo != null && !TextUtils.isEmpty(selectedVideo.getPath())) {
					// A file removed outside the app since the last load shows a toast and no
					// action is taken.
					if (!MyVideoTabView.this.isFileReadable(selectedVideo.getPath())) {
						ToastHelper.showToast(MyVideoTabView.this.activity, R.string.toast_deleted_file);
						return;
					}
					switch (v.getId()) {
						case R.id.btn_play:
							MyVideoTabView.this.activity.startActivity(new Intent(MyVideoTabView.this.activity, SimpleVideoActivity.class)
									.putExtra("extra_data_result", selectedVideo.getPath()));
							break;
						case R.id.img_more_handle:
							PopupMenu popupMenu = new PopupMenu(MyVideoTabView.this.activity, v);
							popupMenu.inflate(R.menu.menu_video_item);
							popupMenu.setGravity(Gravity.CENTER_VERTICAL);
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									switch (menuItem.getItemId()) {
										case R.id.action_menu_edit:
											Intent editIntent = new Intent(MyVideoTabView.this.activity, EditVideoActivity.class)
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
													.putExtra("extra_data_result", selectedVideo.getPath());
											MyVideoTabView.this.activity.startActivity(editIntent);
											break;
										case R.id.action_menu_rename:
											showRenameDialog();
											break;
										case R.id.action_menu_open_with:
											openFile(selectedVideo.getPath(), "video/*");
											break;
										case R.id.action_menu_share:
											shareFile(selectedVideo.getPath(), "video/*");
											break;
										case R.id.action_menu_delete:
											showDeleteDialog();
											break;
									}
									// Returning false reports the menu click as not consumed.
									return false;
								}
							});
							popupMenu.show();
							break;
						case R.id.img_share:
							shareFile(selectedVideo.getPath(), "video/*");
							break;
					}
				}
			}
		};
		adapter.setOnItemClickListener(this);
		recyclerView.setAdapter(adapter);

		this.setGravity(Gravity.TOP);
		this.addView(contentView);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_record:
			case R.id.btn_stop:
				if (view.getId() == R.id.btn_record) {
					// Recording starts through OverlayActivity with a start action. SINGLE_TOP
					// reuses an instance already on top, and NO_ANIMATION suppresses the
					// transition.
					activity.startActivity(new Intent(activity, OverlayActivity.class)
							.setAction("com.elletor.videoeditor.screenrecorder.START_RECORDER")
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
				} else {
					// The button swap happens at once rather than waiting for a stop event in
					// onRecordingEventBus.
					MediaRecorderService.stopRecording(activity);
					view.setVisibility(GONE);
					recordButton.setVisibility(VISIBLE);
				}
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onRecordingEventBus(TimeRange value) {
		if (value != null) {
			// Failures are swallowed, such as the buttons still being null before showContent has
			// run.
			try {
				// A TimeRange with start 0 and end 0 marks the stopped state. Any other value
				// counts as recording, and the elapsed time shown is now minus start plus end.
				if (value.getStart() == 0L && value.getEnd() == 0L) {
					// Stop recording
					recordButton.setVisibility(VISIBLE);
					stopButton.setVisibility(GONE);
				} else {
					// Example: with start 1,000,000, end 5,000 and now 1,060,000 this gives 65,000
					// ms.
					final long millis = System.currentTimeMillis() - value.getStart() + value.getEnd();
					timeText.setText(TimeFormatter.format(millis));
					// Start recording
					recordButton.setVisibility(GONE);
					stopButton.setVisibility(VISIBLE);
				}
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	@Override
	public synchronized void onHandleEventBus(File dstFile) {
		if (dstFile != null && dstFile.exists()) {
			boolean isVideo = false;
			try {
				final String fileName = dstFile.getName();
				// The suffix check here is case-sensitive.
				for (String extension : videoExtensions) {
					if (fileName.endsWith(extension)) {
						isVideo = true;
						break;
					}
				}
				if (isVideo) {
					// Before showContent has run there is no adapter to insert into, so the whole
					// list is loaded instead.
					if (adapter == null) {
						// First time user create video recording
						load();
					} else {
						// Add new item in top of adapter
						final ScheduledSegment video = new ScheduledSegment(
								dstFile.getPath(),
								dstFile.getName(),
								dstFile.length(),
								dstFile.lastModified()
						);
						// Only a file with readable, positive duration, width and height is
						// inserted and cached.
						if (readMetadata(dstFile.getPath(), video)) {
							// The slot right after the header, and after the ad item when loadItems put
							// one at 1 (premium users have none); a list a refresh emptied takes it at 0.
							final int position = Math.min(adapter.getItem(1) instanceof AdBindable ? 2 : 1, adapter.getItemCount());
							// Example: for [header, ad, v1], getItem(1) is the ad, giving min(2,
							// 3) = 2. For a premium user's [header, v1] it gives min(1, 2) = 1.
							adapter.addItemAt(position, video, true);
							recyclerView.scrollToPosition(position);
							// Save new item to cache
							mediaHelper.saveVideoFile(video);
						}
					}
				}
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	@Override
	public void onRefresh() {
		// Each pull starts a fresh LoadVideosTask, and the spinner is stopped in that task's
		// onPostExecute.
		TaskUtils.execute(new LoadVideosTask(this), new Void[0]);
	}

	@Override
	public void onItemClick(View itemView, int position) {
		// In selection mode a tap only passes the updated selected count to MainActivity.
		if (adapter.isSelectionMode()) {
			if (activity instanceof MainActivity) {
				((MainActivity) activity).updateSelectedCount(getCountSelected());
			}
		} else {
			// Outside selection mode a tap opens the player for that row's path; a null item opens
			// nothing.
			selectedVideo = adapter.getItem(position);
			if (selectedVideo != null) {
				activity.startActivity(new Intent(activity, SimpleVideoActivity.class)
						.putExtra("extra_data_result", selectedVideo.getPath()));
			}
		}
	}

	@Override
	public void onItemLongClick(View itemView, int position) {
		if (adapter != null) {
			// The long-pressed row is always selected. Turning on selection mode, the full redraw
			// and the enterSelectionMode call happen only when selection mode was off.
			adapter.selectItem(position, true);
			if (!adapter.isSelectionMode()) {
				adapter.setSelectionMode(true);
				adapter.notifyDataSetChanged();

				if (activity instanceof MainActivity) {
					((MainActivity) activity).enterSelectionMode(getCountSelected());
				}
			}
		}
	}

	/**
	 * Share selected items
	 */
	public void shareSelected() {
		if (adapter != null) {
			final ArrayList<String> paths = adapter.getSelectedPaths();
			if (!paths.isEmpty()) {
				shareFiles(paths, "video/*");
			}
		}
	}

	/**
	 * Delete selected items
	 */
	public void deleteSelected() {
		if (getCountSelected() > 0) {
			showMultiDeleteDialog();
		}
	}

	public void setShowMultiCheck(boolean value) {
		// Redraws only when the mode actually changes.
		if (adapter != null && (adapter.isSelectionMode() != value)) {
			adapter.setSelectionMode(value);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clear selected items
	 */
	public void clearSelection() {
		if (adapter != null) {
			adapter.setSelectionMode(false);
			adapter.clearSelection();
		}
	}

	/**
	 * Get count of selected items
	 */
	public int getCountSelected() {
		// Counts selected paths; the result is 0 before the adapter exists.
		return adapter != null ? adapter.getSelectedPaths().size() : 0;
	}

	/**
	 * Sets the duration and a "WIDTHxHEIGHT" resolution on video, and returns true only when all
	 * three values are positive. A missing or unparsable field reads as 0, so a 1080 by 1920 file
	 * with no duration gets "1080x1920" set but is rejected. Any exception, such as an unreadable
	 * source, also returns false.
	 */
	private static boolean readMetadata(String filePath, ScheduledSegment video) {
		MediaMetadataRetriever mediaRetriever = null;
		try {
			mediaRetriever = new MediaMetadataRetriever();
			mediaRetriever.setDataSource(filePath);
			final String durationText = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			final String vwidthText = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			final String vheightText = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			final long duration = ParseUtils.parseLongOr(durationText, 0L);
			final int width = ParseUtils.parseIntOr(vwidthText, 0);
			final int height = ParseUtils.parseIntOr(vheightText, 0);
			video.setDuration(duration);
			video.setResolution(width + "x" + height);
			return (duration > 0 && width > 0 && height > 0);
		} catch (Throwable e) {
			return false;
		} finally {
			// The retriever is released whatever the outcome, and a failure while releasing does
			// not change the returned result.
			try {
				if (mediaRetriever != null) {
					mediaRetriever.release();
				}
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	private List<File> getVideoFileList() {
		final File directory = StorageDirs.getNamedStorageDir(activity, "SMARTRecorder/Video");
		// Use only the files that end with the above extensions
		final File[] files = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File directory, String filename) {
				if (filename != null) {
					final String fileName = filename.toLowerCase();
					for (String extension : videoExtensions) {
						if (fileName.endsWith(extension)) {
							return true;
						}
					}
				}
				return false;
			}
		});
		// Null when nothing matches or listFiles returns null; otherwise the list keeps the order
		// listFiles gave.
		return (files != null && files.length > 0) ? Arrays.asList(files) : null;
	}

	/** Show multi-delete dialog. */
	private void showMultiDeleteDialog() {
		new WeakAlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_multi_delete)
				.setMessage(R.string.dialog_message_multi_delete_permanently)
				.setNegativeButton(R.string.dialog_button_exit, null)
				.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Delete selected items
							final ArrayList<String> paths = adapter.getSelectedPaths();
							if (!paths.isEmpty()) {
								final List<String> deletedPaths = new ArrayList<>(paths.size());
								// Rows are removed directly from the adapter's item list through
								// the iterator, matched by path. Only paths actually found in the
								// list are collected for deletion from storage.
								final Iterator<ScheduledSegment> videoIterator = adapter.getItems().iterator();
								while (videoIterator.hasNext()) {
									final ScheduledSegment video = videoIterator.next();
									final String path = video != null ? video.getPath() : null;
									if (!TextUtils.isEmpty(path) && paths.contains(path)) {
										videoIterator.remove();
										deletedPaths.add(path);
									}
								}
								// The count sent to MainActivity is read again after the selection
								// is cleared.
								adapter.clearSelection();
								// Update main tab
								((MainActivity) activity).updateSelectedCount(adapter.getSelectedPaths().size());
								// Delete files from storage
								deleteFiles(deletedPaths);
								paths.clear();
							}
						} catch (Throwable e) {
							// Ignore
						}
					}
				})
				.show();
	}

	/** Show single rename dialog. */
	private void showRenameDialog() {
		if (selectedVideo != null) {
			try {
				// EditText
				final View dialogView = LayoutInflater.from(activity)
						.inflate(R.layout.dialog_layout_confirm_editor, null);
				final EditText editText = dialogView.findViewById(R.id.edit_text);
				final View btnExit = dialogView.findViewById(R.id.btn_exit);
				final TextView btnProcess = dialogView.findViewById(R.id.btn_process);

				btnProcess.setText(R.string.dialog_button_ok);
				editText.setText(selectedVideo.getName());
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Ignore
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The watcher is added after the initial setText, so it reacts only to the
						// user's edits. OK is disabled whenever the text is blank.
						btnProcess.setEnabled(!StringUtils.isBlank(s.toString()));
					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Ignore
					}
				});
				// Select the name without its extension
				final int dotIndex = selectedVideo.getName().lastIndexOf(".");
				// Example: in "clip.mp4" the dot is at 4, so "clip" is selected. A name that
				// starts with a dot, or has none, keeps the default cursor.
				if (dotIndex > 0) {
					editText.setSelection(0, dotIndex);
				}
				// The keyboard is requested 200 ms later, giving the dialog time to appear; the
				// dismiss listener hides it again.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Show keyboard
						KeyboardUtils.showKeyboard(activity, editText);
					}
				}, 200);

				final WeakAlertDialog dialog = new WeakAlertDialog.Builder(activity)
						.setTitle(R.string.text_menu_rename)
						.setView(dialogView)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								KeyboardUtils.hideKeyboard(activity, editText);
							}
						})
						.create();

				final View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Both buttons close the dialog first; only the process button goes on to
						// rename.
						WeakAlertDialog.dismiss(dialog);
						if (view.getId() == R.id.btn_process) {
							// Rename video file
							try {
								final String newName = editText.getText().toString();
								final File srcFile = new File(selectedVideo.getPath());
								// The new file stays in the same folder under the typed name as
								// entered, so the extension is whatever the user left in the text.
								final File dstFile = new File(srcFile.getParentFile(), newName);
								// Check if the new name conflicts with an existing file name
								if (dstFile.exists()) {
									ToastHelper.showToast(activity,
											activity.getString(R.string.toast_cannot_rename, newName));
								} else {
									// On success the item is updated in place, its row is redrawn
									// by the position saved in onItemAction, and the new path is
									// rescanned. A failed renameTo changes nothing and shows no
									// message.
									if (srcFile.renameTo(dstFile)) {
										// Update selected item
										selectedVideo.setPath(dstFile.getPath());
										selectedVideo.setName(newName);
										// Notify to adapter
										adapter.notifyItemChanged(selectedPosition);
										// Re scan file after renaming
										MediaScanUtils.scanFile(activity, dstFile.getPath());
									}
								}
							} catch (Throwable e) {
								// Ignore
							}
						}
					}
				};
				// Set exit and process event click
				btnExit.setOnClickListener(onClickListener);
				btnProcess.setOnClickListener(onClickListener);
				// Show dialog
				dialog.show();
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	/** Show single delete dialog. */
	private void showDeleteDialog() {
		if (selectedVideo != null) {
			new WeakAlertDialog.Builder(activity)
					.setTitle(selectedVideo.getName())
					.setMessage(R.string.dialog_message_single_delete_permanently)
					.setNegativeButton(R.string.dialog_button_exit, null)
					.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Delete single file
								deleteFiles(selectedVideo.getPath());
								// The row is looked up again: a recording inserted since the menu
								// opened shifts the position saved then.
								adapter.removeItem(adapter.getItems().indexOf(selectedVideo), true);
								// Update main tab
								((MainActivity) activity).updateSelectedCount(adapter.getSelectedPaths().size());
							} catch (Throwable e) {
								// Ignore
							}
						}
					})
					.show();
		}
	}

	private static class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<ScheduledSegment>> {
		/**
		 * The view is held only weakly, so a pending refresh does not keep a closed screen alive.
		 * Both steps do nothing once the view is gone or its activity is invalid.
		 */
		private WeakReference<MyVideoTabView> viewRef;

		LoadVideosTask(MyVideoTabView myTabView) {
			viewRef = new WeakReference<>(myTabView);
		}

		@Override
		@SuppressLint("WrongThread")
		protected ArrayList<ScheduledSegment> doInBackground(Void... args) {
			try {
				final MyVideoTabView myTabView = viewRef.get();
				if (myTabView != null && !ActivityUtils.isActivityInvalid(myTabView.activity)) {
					return myTabView.loadItems();
				}
				return null;
			} catch (Throwable e) {
				// Ignore
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<ScheduledSegment> items) {
			try {
				final MyVideoTabView myTabView = viewRef.get();
				if (myTabView != null && !ActivityUtils.isActivityInvalid(myTabView.activity)) {
					// Show content from items
					if (myTabView.adapter != null) {
						// The adapter's contents are replaced wholesale and fully redrawn. With no
						// adapter nothing is shown, but the spinner still stops.
						myTabView.adapter.clear();
						myTabView.adapter.addAllItems(items);
						myTabView.adapter.notifyDataSetChanged();
					}
					myTabView.refreshLayout.setRefreshing(false);
				}
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	/**
	 * A placeholder row in the list. As an inner class it reaches the tab's activity, which it
	 * uses to fill its container with a native ad.
	 */
	private class AdVideoItem extends ScheduledSegment implements AdBindable {
		private boolean adLoaded;

		@Override
		public synchronized void bindAd(ViewGroup container, int position) {
			try {
				// adLoaded makes each item fill a container at most once, and a container that
				// already has children is left as it is, so rebinding a row does not load the ad
				// again.
				if (!adLoaded && container.getChildCount() == 0) {
					adLoaded = true;
					final SuperActivity superActivity = (SuperActivity) activity;

					// Create layout for ad item
					final LayoutInflater inflater = activity.getLayoutInflater();
					final View layoutAdItem = inflater.inflate(R.layout.layout_ad_item_view, null);
					container.removeAllViews();
					container.addView(layoutAdItem);

					// Initialize ad layout
					final FrameAdLayout adAdapterLayout =
							layoutAdItem.findViewById(R.id.container_view);

					// The same placement, with video and caching enabled, is used both for
					// rendering into the template view and for loading into the monetize view.
					final AdPlacement options = new AdPlacement()
							.setVideoEnabled(true)
							.setCacheEnabled(true);

					// Load ad with native ad view
					AdRenderer.renderNative(activity, adAdapterLayout.getTemplateView(),
							true, options, null);

					superActivity.loadNativeAdSimple(adAdapterLayout.getMonetizeView(), options);
				}
			} catch (Throwable e) {
				// Ignore
			}
		}
	}
}
