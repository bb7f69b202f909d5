/*
 * Robolectric tests for the start flow and the main screen: the splash hand-off, the tab-selecting
 * actions, the premium shortcut, back with the rating and exit screens, the storage permission
 * dialog, a premium purchase with no billing, and the selection bar. launch() follows the
 * manifest's launcher through the splash into MainActivity and is shared by most tests.
 * MainActivity.isRunning() and isShowing() are static state checked across the lifecycle.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import androidx.appcompat.app.AdApplication;

import unnamed.PremiumPreferences;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the manifest's launcher activity and follows the activities it starts. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher must resolve and must be SplashActivity, so a manifest change fails here
        // first.
        assertNotNull(launcher);
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // the splash waits 6 s, then shows the ad, which no network fills
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the wait the splash must have started MainActivity and finished itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // MainActivity is built from the very intent the splash sent, so its creation sees
        // whatever action and extras the splash set.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launcherReachesMainScreenWithTabBar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AdApplication);
        MainActivity main = launch();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The bar has four items, and the videos tab is selected when no tab action is given.
        assertEquals(4, navigation.getMenu().size());
        assertEquals(R.id.tab_videos, navigation.getSelectedItemId());
        assertTrue(MainActivity.isRunning());
        assertTrue(MainActivity.isShowing());
    }

    @Test
    public void tabActionsSelectTheirTab() {
        // The TAB_SETTINGS action selects the settings tab while the activity is being created.
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.elletor.videoeditor.screenrecorder.TAB_SETTINGS");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, settings).setup();
        BottomNavigationView navigation = controller.get().findViewById(R.id.navigation);
        assertEquals(R.id.tab_settings, navigation.getSelectedItemId());

        // An action delivered through onNewIntent also switches tabs. TAB_PHOTO maps to the
        // screenshots tab.
        controller.newIntent(new Intent(settings).setAction("com.elletor.videoeditor.screenrecorder.TAB_PHOTO"));
        assertEquals(R.id.tab_screenshots, navigation.getSelectedItemId());

        // After the full pause, stop and destroy sequence, both static flags read false.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.isShowing());
        assertFalse(MainActivity.isRunning());
    }

    @Test
    public void premiumUserSkipsTheSplashWait() {
        Application app = RuntimeEnvironment.getApplication();
        // Premium is stored before the splash is built, so it is seen when the splash is created.
        PremiumPreferences.setPremium(app, true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // No looper time has passed, so the start of MainActivity is immediate, with none of the 6
        // second wait.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
    }

    @Test
    public void backAsksForRatingAndExitClosesTheTask() {
        MainActivity main = launch();
        // Back on the main screen opens a rating dialog, recognised by its rating_bar, instead of
        // leaving.
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.rating_bar));
        // The dialog's exit button finishes the main screen and starts ExitActivity.
        rate.findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), next.getComponent().getClassName());

        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, next).setup().get();
        // Back on the exit screen does not finish it at once; it finishes within 2 seconds of
        // looper time.
        exit.onBackPressed();
        assertFalse(exit.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(exit.isFinishing());
    }

    @Test
    public void storageDialogRequestsTheStoragePermissions() {
        MainActivity main = launch();
        // launch() leaves the storage permission dialog as the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.text_title);
        assertEquals(main.getString(R.string.dialog_message_grant_permission), title.getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // OK requests permissions with code 6003, WRITE_EXTERNAL_STORAGE first, and dismisses the
        // dialog.
        assertEquals(6003, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void premiumPurchaseWithoutStoreStaysUnpaid() {
        MainActivity main = launch();
        main.showPremiumDialog();
        // The purchase button leads to a message dialog with the billing-not-supported text, and
        // premium stays false.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_get_premium).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.dialog_message_billing_not_supported), message.getText().toString());
        assertFalse(PremiumPreferences.isPremium(main));
    }

    @Test
    public void selectionBarShowsCountAndBackClosesIt() {
        MainActivity main = launch();
        // The bar's title comes from updateSelectedCount, so "3 selected" shows even though
        // entering used 2. The literal assumes English strings.
        main.enterSelectionMode(2);
        main.updateSelectedCount(3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = main.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar_title);
        assertTrue(title.isShown());
        assertEquals("3 selected", title.getText().toString());

        // The latest dialog is kept so the test can prove back opens no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        View decor = main.getWindow().getDecorView();
        // Back is sent as a key down and up through the decor view, the way a real key press
        // travels, rather than by calling onBackPressed.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // the bar closed; no rating dialog and the screen stays
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(title.isShown());
        assertFalse(main.isFinishing());
    }
}
