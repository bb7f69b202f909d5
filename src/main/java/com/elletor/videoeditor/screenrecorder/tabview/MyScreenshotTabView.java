/*
 * Shows the image files found in the app's "SMARTRecorder/screenshot" storage folder as a grid. A
 * background LoadTask calls loadItems, which merges the files with cached Segment records and adds
 * a full-width header row and, for non-premium users, an AdItem row; publishResult then hands that
 * list to the adapter built in showContent. Because adapter positions mix the header, the ad row
 * and image segments, the click, delete and new-file handlers convert positions and swap items so
 * the ad stays right after the newest screenshot. The showAd and lastShowAd flags are shared by
 * loading, span sizing and AdItem.bindAd, and requestAd triggers the ad binding.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.appsupport.mediapicker.glide.GlideRequests;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.EditPhotoActivity;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.OverlayActivity;
import com.elletor.videoeditor.screenrecorder.activity.ScreenshotActivity;
import com.elletor.videoeditor.screenrecorder.activity.SimplePhotoActivity;
import com.elletor.videoeditor.screenrecorder.activity.SuperActivity;
import com.elletor.videoeditor.screenrecorder.services.MediaRecorderService;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.AbstractScreenshotAdapter;
import unnamed.AdBindable;
import unnamed.AdPlacement;
import unnamed.AdRenderer;
import unnamed.ActivityUtils;
import unnamed.DefaultSegment;
import unnamed.DimensionUtils;
import unnamed.GridSpanHelper;
import unnamed.ImageOptions;
import unnamed.ItemListAdapter;
import unnamed.PremiumPreferences;
import unnamed.Segment;
import unnamed.StorageDirs;
import unnamed.TaskUtils;
import unnamed.ToastHelper;

public class MyScreenshotTabView extends MyMediaTabView<Segment> implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ItemListAdapter.ItemListener {

	private final int fixedSpan = 2;
	private SwipeRefreshLayout swipeRefreshLayout;
	private AbstractScreenshotAdapter adapter;
	private GridLayoutManager layoutManager;
	/**
	 * True when the ad row is one grid cell at index 2; when false, the span lookup stretches the
	 * ad over a full row. Only loadItems sets it, and only for non-premium users.
	 */
	private boolean showAd;
	/**
	 * Holds the value showAd had at the last refresh; bindAd compares the two to rebuild the ad
	 * when the layout mode changed, then brings this copy up to date.
	 */
	private boolean lastShowAd;
	private int spanCount;
	/**
	 * Matched as name suffixes. The folder filter lowercases names before matching, but
	 * onHandleEventBus compares the raw name.
	 */
	private List<String> imageExtensions = Arrays.asList("jpeg", "jpg", "png", "gif");
	private final GridSpanHelper spanConfig = new GridSpanHelper(4, 3);
	private AdItem adItem;
	/**
	 * Stays false until requestAd runs; before that, bindAd only records its container and renders
	 * nothing.
	 */
	private boolean adReady;
	private Handler handler = new Handler();
	/**
	 * Rebinds the ad into the container the adapter last gave AdItem. It does nothing until bindAd
	 * has stored a container, and nothing once the activity is finishing.
	 */
	private Runnable adRefreshTask = new Runnable() {
		@Override
		public void run() {
			if (!(activity instanceof SuperActivity)) {
				return;
			}
			if (adItem != null && adItem.container != null) {
				if (!ActivityUtils.isActivityFinishing(activity)) {
					adItem.bindAd(adItem.container, 0);
				}
			}
		}
	};

	public MyScreenshotTabView(Activity activityContext) {
		super(activityContext);
		load();
	}

	@Override
	protected ArrayList<Segment> loadItems() {
		// Null when the folder has no matching files or cannot be listed; the else branch then
		// gives an empty list.
		List<File> list = getScreenshotFileList();
		ArrayList<Segment> segments;
		if (list != null && list.size() > 0) {
			ArrayList<String> ignoreIds = new ArrayList<>();
			sortByModified(list);
			List<String> paths = new ArrayList<>();
			for (File file : list) {
				paths.add(file.getPath());
			}
			// ignoreIds starts empty and is passed to deleteSegments after the merge, so any ids
			// loadSegments adds are dropped from the store.
			segments = mediaHelper.loadSegments(paths, ignoreIds);
			// Nothing came back from the store, so a segment is built for every file on disk. A
			// file that fails while being read is skipped, and the result is saved for later
			// loads.
			if (segments.isEmpty()) {
				for (File it : list) {
					try {
						segments.add(new Segment(it.getPath(), it.getName(), it.length(), it.lastModified()));
					} catch (Throwable ignored) {
					}
				}
				mediaHelper.saveSegments(segments);
			} else if (paths.size() > 0) {
				ArrayList<Segment> newSegments = new ArrayList<>();
				for (String path : paths) {
					File file = new File(path);
					Segment segment = new Segment(file.getPath(), file.getName(), file.length(), file.lastModified());
					newSegments.add(segment);
				}
				// Files not cached yet are the newest: they go first, newest first.
				segments.addAll(0, newSegments);
				// Only the newly built segments are saved; the segments loaded from the store are
				// not saved again.
				mediaHelper.saveSegments(newSegments);
			}
			mediaHelper.deleteSegments(ignoreIds);
		} else {
			segments = new ArrayList<>();
		}
		// No screenshot: the empty view shows instead of a grid with the header alone.
		if (segments.isEmpty()) {
			return segments;
		}
		// Index 0 holds the header row.
		segments.add(0, new DefaultSegment());
		if (!PremiumPreferences.isPremium(activity)) {
			// At this point the list holds at least one screenshot plus the header, so the size is
			// at least 2 and showAd becomes true. For three shots the list becomes [header, s1,
			// ad, s2, s3].
			showAd = segments.size() >= 2;
			// The same AdItem is reused across reloads, so its stored container and adBound flag
			// carry over from one refresh to the next.
			if (adItem == null) {
				adItem = new AdItem();
			}
			if (segments.size() > 1) {
				final int adIndex = !showAd ? 1 : 2;
				segments.add(adIndex, adItem);
			}
		}
		return segments;
	}

	@Override
	protected void showContent(final ArrayList<Segment> segments) {
		super.showContent(segments);
		View view = LayoutInflater.from(activity).inflate(R.layout.layout_screenshot_recycler_view, this, false);
		swipeRefreshLayout = view.findViewById(R.id.swipe_layout);
		view.findViewById(R.id.btn_screenshot).setOnClickListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
		swipeRefreshLayout.setOnRefreshListener(this);
		spanCount = spanConfig.getSpanCount(activity);
		layoutManager = new GridLayoutManager(activity, spanCount);
		// The header always spans every column. The ad takes one cell while showAd is true and a
		// full row otherwise; every image takes one cell.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (adapter != null) {
					Object entity = adapter.getItem(position);
					if (entity instanceof DefaultSegment || (!showAd && entity instanceof AdBindable)) {
						return spanCount;
					}
				}
				return 1;
			}
		});
		RecyclerView recyclerView = view.findViewById(R.id.recycler_listView);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		GlideRequests requestManager = GlideApp.with(getContext().getApplicationContext());
		// Each thumbnail is center-cropped with 3 dp rounded corners. The same placeholder
		// drawable is shown while loading and on error, and lock() freezes the options before they
		// are shared with the adapter.
		ImageOptions imageOptions = (ImageOptions) new ImageOptions()
				.placeholder(R.drawable.mp_ic_placeholder_photo)
				.error(R.drawable.mp_ic_placeholder_photo)
				.centerCrop()
				.transform(
						new CenterCrop(),
						new RoundedCorners(DimensionUtils.toPx(activity, 3.0F))
				)
				.lock();
		adapter = new AbstractScreenshotAdapter(activity, segments, requestManager, imageOptions) {
			@Override
			protected void onItemAction(View itemView, final Segment segment, final int position) {
				// Rows without a title are skipped; getTitle() holds the file path, as the Segment
				// constructor calls with file.getPath() show. A file that can no longer be read
				// gets a toast instead of the menu.
				if (segment == null || TextUtils.isEmpty(segment.getTitle())) {
					return;
				}
				if (!isFileReadable(segment.getTitle())) {
					ToastHelper.showToast(activity, R.string.toast_deleted_file);
					return;
				}
				if (itemView.getId() == R.id.img_more_handle) {
					PopupMenu popupMenu = new PopupMenu(activity, itemView);
					popupMenu.inflate(R.menu.menu_video_item);
					Menu menu = popupMenu.getMenu();
					// The shared video item menu is reused, so its open-with and rename entries
					// are hidden for screenshots.
					MenuItem openItem = menu.findItem(R.id.action_menu_open_with);
					openItem.setVisible(false);
					menu.findItem(R.id.action_menu_rename).setVisible(false);
					popupMenu.setGravity(Gravity.CENTER_VERTICAL);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.action_menu_delete:
									confirmDelete(segment, position);
									break;
								case R.id.action_menu_edit:
									Intent intent = new Intent(activity, EditPhotoActivity.class);
									intent.putExtra("extra_data_result", segment.getTitle());
									activity.startActivity(intent);
									break;
								case R.id.action_menu_share:
									shareFile(segment.getTitle(), "image/*");
									break;
							}
							// Returning false tells PopupMenu the click was not consumed. Each
							// action above has already run.
							return false;
						}
					});
					popupMenu.show();
				}
			}
		};
		adapter.setOnItemClickListener(this);
		recyclerView.setAdapter(adapter);
		setGravity(Gravity.TOP);
		addView(view);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While showAd is true and the activity is in multi-window mode, the span count is left
		// unchanged.
		boolean isInMultiWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && showAd && activity.isInMultiWindowMode();
		if (layoutManager != null && !isInMultiWindow) {
			spanCount = spanConfig.getSpanCountFor(activity, newConfig);
			layoutManager.setSpanCount(spanCount);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_screenshot) {
			// A screenshot is refused while OverlayActivity is recording or while
			// MediaRecorderService both reports recording and is running.
			if (!OverlayActivity.isRecording() &&
					!(MediaRecorderService.isRecording() &&
							ServiceHelper.isServiceRunning(activity, MediaRecorderService.class))
					) {
				activity.startActivity(
						new Intent(activity, ScreenshotActivity.class)
								.setAction("com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT"));
			} else {
				ToastHelper.showToast(activity, R.string.toast_recording);
			}
		}
	}

	@Override
	public synchronized void onHandleEventBus(File file) {
		// Non-image files, missing files and any thrown error are ignored, so a failure never
		// reaches the event bus caller.
		if (file != null && file.exists()) {
			try {
				boolean isImage = false;
				String name = file.getName();
				for (String ext : imageExtensions) {
					if (name.endsWith(ext)) {
						isImage = true;
						break;
					}
				}
				if (isImage) {
					// The grid has not been built yet, so a full reload picks up the new file from
					// disk.
					if (adapter == null) {
						load();
						return;
					}
					Segment segment = new Segment(file.getPath(), file.getName(), file.length(), file.lastModified());
					mediaHelper.addSegment(segment);
					if (showAd) {
						// With [header, s1, ad, s2], inserting at 1 gives [header, new, s1, ad,
						// s2]. The count is 5, and 5 - 2 > 1, so swapping 2 and 3 gives [header,
						// new, ad, s1, s2], which keeps the ad at index 2.
						adapter.addItemAt(1, segment, true);
						if (adapter.getItemCount() - 2 > 1) {
							// swap
							Collections.swap(adapter.getItems(), 2, 3);
							adapter.moveItem(2, 3);
						}
					} else {
						// No ad row: right after the header.
						adapter.addItemAt(1, segment, true);
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.onRefresh();
	}

	@Override
	public void onRefresh() {
		// The flag is recorded before the reload so that bindAd can tell whether the new load
		// changed showAd.
		lastShowAd = showAd;
		TaskUtils.execute(new LoadTask(this), new Void[0]);
	}

	@Override
	public void onItemClick(View view, int position) {
		if (adapter.isSelectionMode()) {
			if (activity instanceof MainActivity) {
				// update selection count
				((MainActivity) activity).updateSelectionCount(getCountSelected());
			}
		} else {
			// The index into paths is found by discounting the header and an ad above the tapped
			// row. Tapping 3 in [header, s1, ad, s2, s3] gives 3 - 1 - 1 = 1, which selects s2
			// from [s1, s2, s3].
			ArrayList<Segment> segments = adapter.getItems();
			int pos = position;
			int size = segments.size();
			ArrayList<String> paths = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				Segment it = segments.get(i);
				if (it instanceof DefaultSegment) {
					pos--;
				} else if (it instanceof AdBindable) {
					if (position > i) {
						pos--;
					}
				} else {
					paths.add(it.getTitle());
				}
			}
			// Taps on the header or on the ad row map to an index outside paths and are ignored.
			if (pos < 0 || pos >= paths.size()) {
				return;
			}
			if (!isFileReadable(paths.get(pos))) {
				return;
			}
			// The viewer receives every path in grid order plus the tapped index, so the user can
			// swipe between screenshots.
			Intent intent = new Intent(activity, SimplePhotoActivity.class);
			intent.putExtra("extra_index", pos);
			intent.putStringArrayListExtra("extra_data_result", paths);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
		if (adapter != null) {
			// The first long press selects the item and enters selection mode; later long presses
			// only add to the selection.
			adapter.selectItem(position, true);
			if (!adapter.isSelectionMode()) {
				adapter.setSelectionMode(true);
				adapter.refresh();
				if (activity instanceof MainActivity) {
					// update selection count
					((MainActivity) activity).showSelectionCount(getCountSelected());
				}
			}
		}
	}

	/**
	 * Returns the index of the first AdBindable item, or -1 when the list has none, as in the
	 * premium case.
	 */
	private int getAdIndex() {
		ArrayList<Segment> list = adapter.getItems();
		int count = list.size();
		int adIndex = -1;
		for (int i = 0; i < count; i++) {
			Segment it = list.get(i);
			if (it instanceof AdBindable) {
				adIndex = i;
				break;
			}
		}
		return adIndex;
	}

	public void shareSelected() {
		if (adapter != null) {
			ArrayList<String> paths = adapter.getSelectedPaths();
			if (!paths.isEmpty()) {
				shareFiles(paths, "image/*");
			}
		}
	}

	public void deleteSelected() {
		int count = getCountSelected();
		if (count > 0) {
			confirmMultiDelete();
		}
	}

	public void setShowMultiCheck(boolean selectMode) {
		if (adapter != null) {
			if (adapter.isSelectionMode() != selectMode) {
				adapter.setSelectionMode(selectMode);
				adapter.refresh();
			}
		}
	}

	public void clearSelection() {
		if (adapter != null) {
			adapter.setSelectionMode(false);
			adapter.clearSelection();
		}
	}

	/**
	 * The count is the number of selected paths reported by the adapter, or 0 before the adapter
	 * exists.
	 */
	public int getCountSelected() {
		if (adapter != null) {
			return adapter.getSelectedPaths().size();
		}
		return 0;
	}

	private List<File> getScreenshotFileList() {
		File parent = StorageDirs.getNamedStorageDir(activity, "SMARTRecorder/screenshot");
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name != null) {
					String lowerName = name.toLowerCase();
					for (String ext : imageExtensions) {
						if (lowerName.endsWith(ext)) {
							return true;
						}
					}
				}
				return false;
			}
		};
		// listFiles returns null when the folder is missing or cannot be read. A non-null result
		// is wrapped with Arrays.asList, so the list has a fixed size.
		File[] listFiles = parent.listFiles(filter);
		if (listFiles != null && listFiles.length > 0) {
			return Arrays.asList(listFiles);
		} else {
			return null;
		}
	}

	private void confirmDelete(final Segment segment, final int position) {
		if (segment == null) {
			return;
		}
		// The dialog title shows getArtist() of the segment. The exit button only closes the
		// dialog, and delete removes the file and then the row.
		new WeakAlertDialog.Builder(activity)
				.setTitle(segment.getArtist())
				.setMessage(R.string.dialog_message_single_delete_permanently)
				.setNegativeButton(R.string.dialog_button_exit, null)
				.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							deleteFiles(segment.getTitle());
							// A row below the ad, or any row when there is no ad (index -1), is
							// simply removed. Deleting s1 at 1 from [header, s1, ad, s2] leaves
							// [header, ad, s2]; 3 - 2 > 0, so swapping 2 and 1 gives [header, s2,
							// ad].
							final int adIndex = getAdIndex();
							if (position > adIndex) {
								adapter.removeItem(position, true);
							} else {
								// Removing the shot at index 1, in front of the ad, leaves the ad
								// at 1; the swap puts the next shot, if any, back in front of it.
								adapter.removeItem(position, true);
								if (adapter.getItemCount() - 2 > 0) {
									// swap
									Collections.swap(adapter.getItems(), 2, 1);
									adapter.moveItem(2, 1);
								}
							}
						} catch (Throwable ignored) {
						}
					}
				})
				.show();
	}

	private void confirmMultiDelete() {
		new WeakAlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_multi_delete)
				.setMessage(R.string.dialog_message_multi_delete_permanently)
				.setNegativeButton(R.string.dialog_button_exit, null)
				.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Matching items are removed straight from the adapter's list through
							// the iterator. Items with an empty path, such as rows without a
							// title, are kept.
							ArrayList<String> selected = adapter.getSelectedPaths();
							if (!selected.isEmpty()) {
								List<String> deletedFiles = new ArrayList<>(selected.size());
								Iterator<Segment> iterator = adapter.getItems().iterator();
								while (iterator.hasNext()) {
									Segment it = iterator.next();
									String path = null;
									if (it != null) {
										path = it.getTitle();
									}
									if (TextUtils.isEmpty(path)) {
										continue;
									}
									if (selected.contains(path)) {
										iterator.remove();
										deletedFiles.add(path);
									}
								}
								// The selection is cleared and the grid redrawn before the files
								// are deleted, and MainActivity is told that nothing is selected.
								selected.clear();
								adapter.refresh();
								((MainActivity) activity).updateSelectionCount(0);
								deleteFiles(deletedFiles);
								final int adIndex = getAdIndex();
								// If deletions pushed the ad up to index 1 and a screenshot still
								// follows it, that screenshot is swapped back in front of the ad.
								if (adIndex == 1 && adapter.getItemCount() - 2 > 0) {
									// swap
									Collections.swap(adapter.getItems(), 2, 1);
									adapter.moveItem(2, 1);
								}
							}
						} catch (Throwable ignored) {
						}
					}
				})
				.show();
	}

	public synchronized void requestAd() {
		// Removing any pending run before posting means a burst of calls binds the ad only once
		// per Handler cycle.
		adReady = true;
		handler.removeCallbacks(adRefreshTask);
		handler.post(adRefreshTask);
	}

	private static class LoadTask extends AsyncTask<Void, Void, ArrayList<Segment>> {
		/**
		 * The task holds the view weakly, so a pending load does not keep a detached view alive.
		 * publishResult drops the reference once it is done.
		 */
		private WeakReference<MyScreenshotTabView> viewRef;

		LoadTask(MyScreenshotTabView view) {
			viewRef = new WeakReference<>(view);
		}

		@SuppressLint("WrongThread")
		protected ArrayList<Segment> loadInBackground(Void... params) {
			try {
				MyScreenshotTabView view = viewRef.get();
				// loadItems runs here, off the main thread; a gone view, a finishing activity or
				// any error produces null.
				if (view == null || ActivityUtils.isActivityFinishing(view.activity)) {
					return null;
				}
				return view.loadItems();
			} catch (Throwable ignored) {
			}
			return null;
		}

		@Override
		@SuppressLint("WrongThread")
		protected ArrayList<Segment> doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Segment> data) {
			// AsyncTask calls this on the main thread, where changing the adapter and the refresh
			// indicator is allowed.
			publishResult(data);
		}

		protected void publishResult(ArrayList<Segment> data) {
			try {
				MyScreenshotTabView view = viewRef.get();
				if (view == null || ActivityUtils.isActivityFinishing(view.activity)) {
					return;
				}
				// The adapter's contents are replaced in one pass and then redrawn; the spinner
				// started by a swipe is stopped afterwards.
				if (view.adapter != null) {
					view.adapter.clear();
					view.adapter.addAllItems(data);
					view.adapter.refresh();
				}
				view.swipeRefreshLayout.setRefreshing(false);
				viewRef = null;
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * A list placeholder for the ad row. The adapter treats it as AdBindable and hands it the
	 * row's ViewGroup through bindAd.
	 */
	private class AdItem extends Segment implements AdBindable {
		private ViewGroup container;
		private boolean adBound;

		@Override
		public synchronized void bindAd(ViewGroup parent, int position) {
			try {
				// The first container passed in is remembered so that adRefreshTask can rebind
				// into it later.
				if (container == null) {
					container = parent;
				}
				// Inflating happens only once ads are ready, and again only when showAd has
				// changed since the last refresh. Without this check every rebind would rebuild
				// the ad view.
				if (adReady && (!adBound || lastShowAd != showAd)) {
					lastShowAd = showAd;
					adBound = true;
					final SuperActivity activity = (SuperActivity) MyScreenshotTabView.this.activity;
					View adv = activity.getLayoutInflater().inflate(R.layout.layout_adv_view, null);
					// Old children are removed so that each bind leaves exactly one ad view in the
					// container.
					parent.removeAllViews();
					parent.addView(adv);
					AdPlacement optionsBuilder = null;
					// The placement with the banner layouts is built only for the inline cell
					// case; otherwise null is passed to the renderer and the loader.
					if (showAd) {
						optionsBuilder = new AdPlacement()
								.setInstallLayout(R.layout.custom_native_banner_install_adm_item)
								.setContentLayout(R.layout.custom_native_banner_content_adm_item)
								.setUnifiedLayout(R.layout.custom_native_banner_unified_adm_item)
								.setFanLayout(R.layout.custom_native_banner_fan_item)
								.setAppnextLayout(R.layout.custom_native_banner_appnext_item)
								.setMadLayout(R.layout.custom_native_banner_mad_item)
						;
					}
					FrameAdLayout nativeRootView = adv.findViewById(R.id.container_view);
					AdRenderer.renderNative(
							activity,
							nativeRootView.getTemplateView(),
							true,
							optionsBuilder,
							null
					);
					ViewGroup wrapView = nativeRootView.getMonetizeView();
					// The template is rendered first, then the native ad loads into the monetize
					// view of the same FrameAdLayout.
					activity.loadNativeAdSimple(wrapView, optionsBuilder);
				}
			} catch (Throwable ignored) {
			}
		}
	}
}
