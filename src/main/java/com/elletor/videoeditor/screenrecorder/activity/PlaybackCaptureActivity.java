/*
 * Lists launchable installed apps in a RecyclerView for playback capture, loading them off the
 * main thread. onCreate sets up the list and a HandlerThread, then calls onClick on the empty
 * view, which shows the progress bar and posts loadAppsRunnable to the background handler. That
 * runnable fills installedApps, sorts it newest update first and posts updateUiRunnable to the UI
 * thread. updateUiRunnable gives the items to the adapter and clears the shared list. Tapping the
 * empty view after an empty result runs the load again.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.appsupport.mediapicker.glide.GlideRequests;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elletor.videoeditor.screenrecorder.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ActivityUtils;
import unnamed.AppConstants;
import unnamed.AppIconCacheKey;
import unnamed.DimensionUtils;
import unnamed.ImageOptions;
import unnamed.PlaybackAdapter;

public class PlaybackCaptureActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * Started in onCreate and quit in onDestroy; backgroundHandler posts onto its looper.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private PlaybackAdapter appAdapter;
    private View progressBar;
    private View emptyView;
    /**
     * Shared state: the background loader fills this list, and the UI runnable hands it to the
     * adapter and then empties it.
     */
    private ArrayList<AppIconCacheKey> installedApps = new ArrayList<>();

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private Runnable loadAppsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                PackageManager pm = getPackageManager();
                List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
                if (installedPackages != null && !installedPackages.isEmpty()) {
                    for (PackageInfo info : installedPackages) {
                        ApplicationInfo appInfo = info.applicationInfo;
                        // System apps that have an update installed are skipped, as are packages
                        // with no launcher intent.
                        if (isUpdatedSystemApp(appInfo.flags)) {
                            continue;
                        }
                        Intent intent = pm.getLaunchIntentForPackage(appInfo.packageName);
                        if (intent == null) {
                            continue;
                        }
                        // Apps targeting below API 29 are kept only when hasPrivateFlag reports
                        // the tested bit. Apps targeting 29 or above are kept once they pass the
                        // earlier filters.
                        if (appInfo.targetSdkVersion < Build.VERSION_CODES.Q) {
                            if (hasPrivateFlag(appInfo)) {
                                installedApps.add(new AppIconCacheKey(appInfo.loadLabel(pm), info.lastUpdateTime, appInfo));
                            }
                            continue;
                        }
                        installedApps.add(new AppIconCacheKey(appInfo.loadLabel(pm), info.lastUpdateTime, appInfo));
                    }
                }
                // The sort is descending by timestamp, which is built from the package's
                // lastUpdateTime. For example, an app updated at 2000 comes before one updated at
                // 1000.
                if (installedApps.size() > 0) {
                    Collections.sort(installedApps, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByTimestamp((AppIconCacheKey) o1, (AppIconCacheKey) o2);
                        }

                        public int compareByTimestamp(AppIconCacheKey o1, AppIconCacheKey o2) {
                            // The arguments are compared in swapped order, o2 against o1, which
                            // gives the descending order.
                            return ((Long) o2.getTimestamp()).compareTo(o1.getTimestamp());
                        }
                    });
                }
            } catch (Throwable th) {
            }
            // Exceptions from the package manager are swallowed, so the UI is still updated with
            // whatever was collected. The hop back is skipped when ActivityUtils.isFinishing
            // reports the activity is closing.
            if (!ActivityUtils.isFinishing(PlaybackCaptureActivity.this)) {
                runOnUiThread(updateUiRunnable);
            }
        }
    };

    private Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The spinner is hidden in both outcomes. An empty result shows emptyView, which
                // is also the tap target for a retry.
                progressBar.setVisibility(View.GONE);
                if (installedApps.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    appAdapter.addAllItems(installedApps, true);
                    // The shared list is emptied after the adapter receives the items, so the next
                    // load starts from an empty list.
                    installedApps.clear();
                }
            } catch (Throwable th) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_capture);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.text_title_playback_capture);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        toolbar.setNavigationOnClickListener(backClickListener);

        GlideRequests glideRequestManager = GlideApp.with(getApplicationContext());
        // Thumbnails are center-cropped and then given rounded corners with a 3 dp radius
        // converted to pixels.
        ImageOptions requestOptions = (ImageOptions) ((ImageOptions) new ImageOptions()
                .centerCrop())
                .transform(
                        new Transformation[]{
                                new CenterCrop(),
                                new RoundedCorners(DimensionUtils.dpToPx(this, 3f))
                        }
                );
        RecyclerView recyclerView = findViewById(R.id.recycler_listView);
        appAdapter = new PlaybackAdapter(this, glideRequestManager, requestOptions);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(appAdapter);
        progressBar = findViewById(R.id.progress_bar);
        // The empty/retry view is the text_title view, and this activity's onClick starts a load
        // when it is tapped.
        emptyView = findViewById(R.id.text_title);
        emptyView.setOnClickListener(this);
        backgroundThread = new HandlerThread("handler-thread");
        backgroundThread.start();

        backgroundHandler = new Handler(backgroundThread.getLooper());
        // The first load runs through the retry path. It uses backgroundHandler, so this call must
        // stay after the handler is created.
        onClick(emptyView);
    }

    @Override
    protected void onDestroy() {
        if (backgroundThread != null) {
            // Quitting the looper drops a load that has not started yet. A load already running
            // still completes, then checks isFinishing before posting the UI update.
            backgroundThread.quit();
            backgroundThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the interstitial helper instead of finishing directly.
        showInterstitialOrFinish(-AppConstants.BACK_AD_DELAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_title:
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                backgroundHandler.post(loadAppsRunnable);
                break;
        }
    }

    // Reads the hidden privateFlags field of ApplicationInfo via reflection.
    private boolean hasPrivateFlag(ApplicationInfo appInfo) {
        try {
            Field privateFlags = ApplicationInfo.class.getDeclaredField("privateFlags");
            // Returns true only when the field is found and the tested bit is set in the value
            // read from appInfo. Any reflection failure falls through to false.
            return privateFlags != null && (privateFlags.getInt(appInfo) & 0x08000000) != 0;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private boolean isUpdatedSystemApp(int flags) {
        return (flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }
}
