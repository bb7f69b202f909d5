package com.elletor.videoeditor.screenrecorder.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;
import com.elletor.videoeditor.screenrecorder.tabview.MySettingTabView;
import com.elletor.videoeditor.screenrecorder.tabview.MyScreenshotTabView;
import com.elletor.videoeditor.screenrecorder.tabview.MyVideoTabView;
import com.elletor.videoeditor.screenrecorder.tabview.MyEditorTabView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import unnamed.AdConfigParser;
import unnamed.ApiUrls;
import unnamed.LayoutProfile;
import unnamed.PremiumPreferences;
import unnamed.RequestTtlPrefs;

/**
 * Main screen: a toolbar, the tab views (videos, screenshots, editor, settings) and a bottom
 * navigation bar that switches them. The actions TAB_VIDEO, TAB_PHOTO and TAB_SETTINGS select a tab.
 */
public class MainActivity extends InAppBillingActivity {

    private static final String ACTION_TAB_VIDEO = "com.elletor.videoeditor.screenrecorder.TAB_VIDEO";
    private static final String ACTION_TAB_PHOTO = "com.elletor.videoeditor.screenrecorder.TAB_PHOTO";
    private static final String ACTION_TAB_SETTINGS = "com.elletor.videoeditor.screenrecorder.TAB_SETTINGS";

    // Tab positions, in the order of the bottom navigation menu.
    private static final int TAB_VIDEOS = 0;
    private static final int TAB_SCREENSHOTS = 1;
    private static final int TAB_EDITOR = 2;
    private static final int TAB_SETTINGS = 3;

    /**
     * Action id of the app settings and promo config read by getLayoutProfile (the promo list of
     * PromoAppTabView is 1002).
     */
    private static final int LAYOUT_PROFILE_ACTION = 1001;

    private static boolean running;
    private static boolean showing;

    private BottomNavigationView navigationView;
    private ViewGroup tabContainer;
    private final View[] tabViews = new View[4];
    private int currentTab = -1;
    private ActionMode selectionMode;

    /**
     * True from onCreate to onDestroy.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * True from onResume to onPause.
     */
    public static boolean isShowing() {
        return showing;
    }

    /**
     * The app settings and promo slots of the config server. With cacheOnly the last stored answer
     * is read and no request is made; onCreate refreshes it in the background.
     */
    public static LayoutProfile getLayoutProfile(Context context, boolean cacheOnly) {
        return (LayoutProfile) new AdConfigParser(context, ApiUrls.cacheKey(LAYOUT_PROFILE_ACTION))
                .fetch(ApiUrls.actionUrl(LAYOUT_PROFILE_ACTION), cacheOnly);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        tabContainer = findViewById(R.id.tab_container);
        navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Menu menu = navigationView.getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i) == item) {
                        selectTab(i);
                    }
                }
                return true;
            }
        });
        selectTab(tabForAction(getIntent().getAction()));
        refreshLayoutProfile();
        checkStoragePermissions();
        ServiceHelper.startFloatingServices(this);
        if (savedInstanceState == null) {
            showLaunchPromo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getAction() != null && !Intent.ACTION_MAIN.equals(intent.getAction())) {
            selectTab(tabForAction(intent.getAction()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
    }

    @Override
    protected void onPause() {
        showing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * Back asks for a rating (or shows a ready ad) and then leaves through finish.
     */
    @Override
    public void onBackPressed() {
        rateApp();
    }

    /**
     * Leaving the main screen ends on the exit screen, which closes the task.
     */
    @Override
    public void finish() {
        super.finish();
        startActivity(new Intent(this, ExitActivity.class));
    }

    private int tabForAction(String action) {
        if (ACTION_TAB_PHOTO.equals(action)) {
            return TAB_SCREENSHOTS;
        } else if (ACTION_TAB_SETTINGS.equals(action)) {
            return TAB_SETTINGS;
        }
        return TAB_VIDEOS;
    }

    private void selectTab(int position) {
        if (position == currentTab) {
            return;
        }
        if (selectionMode != null) {
            selectionMode.finish();
        }
        if (currentTab >= 0) {
            tabViews[currentTab].setVisibility(View.GONE);
        }
        if (tabViews[position] == null) {
            tabViews[position] = createTabView(position);
            tabContainer.addView(tabViews[position], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        tabViews[position].setVisibility(View.VISIBLE);
        if (tabViews[position] instanceof MyEditorTabView) ((MyEditorTabView) tabViews[position]).loadAd();
        currentTab = position;
        MenuItem item = navigationView.getMenu().getItem(position);
        item.setChecked(true);
        setTitle(item.getTitle());
    }

    /**
     * Creates the view of one tab, the first time it is selected: MyVideoTabView (TAB_VIDEOS),
     * MyScreenshotTabView (TAB_SCREENSHOTS), MyEditorTabView (TAB_EDITOR) and MySettingTabView
     * (TAB_SETTINGS) each have their case here; a tab without one shows an empty page.
     */
    private View createTabView(int position) {
        switch (position) {
            case TAB_SETTINGS:
                return new MySettingTabView(this);
            case TAB_VIDEOS:
                return new MyVideoTabView(this);
            case TAB_EDITOR:
                return new MyEditorTabView(this);
            case TAB_SCREENSHOTS:
                MyScreenshotTabView screenshotTab = new MyScreenshotTabView(this);
                screenshotTab.requestAd();
                return screenshotTab;
            default:
                return new FrameLayout(this);
        }
    }

    /**
     * Results of the requests made for the tabs: 6003 storage (checkStoragePermissions in
     * onCreate; the media tabs list their files), 6004 microphone and 6006 camera (settings tab,
     * permission granted), 8008 overlay permission screen closed (settings tab). Each tab view
     * handles its codes here.
     */
    private void onTabResult(int requestCode) {
        if (requestCode == 6003 && tabViews[TAB_VIDEOS] instanceof MyVideoTabView) {
            ((MyVideoTabView) tabViews[TAB_VIDEOS]).onRefresh();
        }
        if (requestCode == 6003 && tabViews[TAB_SCREENSHOTS] instanceof MyScreenshotTabView) {
            ((MyScreenshotTabView) tabViews[TAB_SCREENSHOTS]).onRefresh();
        }
        if (tabViews[TAB_SETTINGS] instanceof MySettingTabView) {
            MySettingTabView settings = (MySettingTabView) tabViews[TAB_SETTINGS];
            if (requestCode == 6004) {
                settings.setEnableButtonPositive(true);
            } else if (requestCode == 6006 || requestCode == 8008) {
                settings.hidePermissionHintIfGranted();
            }
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        onTabResult(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onTabResult(requestCode);
    }

    /**
     * Stores the config server's answer for the getLayoutProfile(context, true) readers, and its
     * request TTL (request_ttl, kept in AppSettings.requestTtl) for the next refresh.
     */
    private void refreshLayoutProfile() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LayoutProfile profile = getLayoutProfile(context, false);
                if (profile.getSettings() != null) {
                    RequestTtlPrefs.setRequestTtl(context, profile.getSettings().getRequestTtl());
                }
            }
        }).start();
    }

    /**
     * At launch, from the stored config: the premium dialog when it asks for the purchase
     * (force_purchase, kept in AppSettings.enabled) of a user without premium, else its launch promo
     * (promo_launch) in the promo dialog.
     */
    private void showLaunchPromo() {
        LayoutProfile profile = getLayoutProfile(this, true);
        if (profile.getSettings() != null && profile.getSettings().isEnabled()
                && !PremiumPreferences.isPremium(this)) {
            showPremiumDialog();
        } else if (profile.getLaunchPromo() != null) {
            showDefaultPromoDialog(profile.getLaunchPromo());
        }
    }

    // Selection bar of the video tab (enterSelectionMode, updateSelectedCount) and the screenshot
    // tab (showSelectionCount, updateSelectionCount): the count, share, delete and close.

    public void enterSelectionMode(int count) {
        showSelectionCount(count);
    }

    public void updateSelectedCount(int count) {
        updateSelectionCount(count);
    }

    public void showSelectionCount(int count) {
        if (selectionMode == null) {
            selectionMode = startSupportActionMode(selectionCallback);
        }
        updateSelectionCount(count);
    }

    public void updateSelectionCount(int count) {
        if (selectionMode != null) {
            selectionMode.setTitle(getResources().getQuantityString(R.plurals.text_selected_count, count, count));
        }
    }

    /**
     * Runs a selection bar action on the tab that shows the selection: R.id.action_share
     * (shareSelected), R.id.action_delete (deleteSelected) or 0 when the bar closes
     * (clearSelection and setShowMultiCheck(false)). The video and screenshot tab views each have
     * their calls here.
     */
    private void onSelectionAction(View tab, int action) {
        if (tab instanceof MyVideoTabView) {
            MyVideoTabView videoTab = (MyVideoTabView) tab;
            if (action == R.id.action_share) {
                videoTab.shareSelected();
            } else if (action == R.id.action_delete) {
                videoTab.deleteSelected();
            } else if (action == 0) {
                videoTab.clearSelection();
                videoTab.setShowMultiCheck(false);
            }
        } else if (tab instanceof MyScreenshotTabView) {
            MyScreenshotTabView screenshotTab = (MyScreenshotTabView) tab;
            if (action == R.id.action_share) {
                screenshotTab.shareSelected();
            } else if (action == R.id.action_delete) {
                screenshotTab.deleteSelected();
            } else if (action == 0) {
                screenshotTab.clearSelection();
                screenshotTab.setShowMultiCheck(false);
            }
        }
    }

    private final ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            onSelectionAction(tabViews[currentTab], item.getItemId());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionMode = null;
            onSelectionAction(tabViews[currentTab], 0);
        }
    };
}
