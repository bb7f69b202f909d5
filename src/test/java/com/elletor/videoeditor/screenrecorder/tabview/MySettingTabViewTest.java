/*
 * Robolectric tests that drive the settings tab through its buttons, dialogs and switches. They
 * check what is stored in RecordPrefs and PremiumPreferences, which services start or stop, and
 * which activities are launched. Each test first calls openSettings, which opens MainActivity on
 * the settings-tab action and pumps the main looper until the quality label exists. The helpers
 * choose and text then click a button, pick a row of the dialog it shows, and read a label back.
 * Preferences and service or permission records all go through the shared Robolectric application
 * held in app.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.services.FloatingRecorderService;
import com.elletor.videoeditor.screenrecorder.services.FloatingScreenshotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.PremiumPreferences;
import unnamed.RecordPrefs;

@RunWith(RobolectricTestRunner.class)
public class MySettingTabViewTest {
    /**
     * Application whose preferences, started and stopped services, granted permissions and started
     * activities the assertions read back through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen opened on the settings tab, once the tab has loaded its content. */
    private MainActivity openSettings() throws InterruptedException {
        // The action string asks MainActivity to open on the settings tab rather than its default
        // tab.
        Intent intent = new Intent(app, MainActivity.class).setAction("com.elletor.videoeditor.screenrecorder.TAB_SETTINGS");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The tab fills its content later, so the looper is idled and the thread slept up to 500
        // times at 10 ms each (about 5 s) until the quality label appears; the assert below fails
        // the test if it never does.
        for (int i = 0; i < 500 && main.findViewById(R.id.text_quality) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(main.findViewById(R.id.text_quality));
        return main;
    }

    /**
     * Clicks the button, idles so its dialog shows, then clicks list row item (passed as both
     * position and id) and idles again so the pick is applied; the dialog is returned so callers
     * can check whether it closed or read its buttons.
     */
    private static AlertDialog choose(MainActivity main, int button, int item) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the newest dialog and assumes the click just opened an AlertDialog; any other
        // dialog type fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingQualityAndFrameRateStoresThemAndShowsThem() throws Exception {
        MainActivity main = openSettings();
        assertEquals(main.getString(R.string.text_auto), text(main, R.id.text_quality));

        // Row 1 of the quality dialog stores quality 1, shows the high-quality label, and
        // dismisses the dialog.
        assertFalse(choose(main, R.id.btn_quality, 1).isShowing());
        assertEquals(1, RecordPrefs.getQuality(app));
        assertEquals(main.getString(R.string.text_quality_high), text(main, R.id.text_quality));

        // Row 3 of the frame-rate list maps to both the text 60FPS and the number 60.
        choose(main, R.id.btn_fps, 3);
        assertEquals("60FPS", RecordPrefs.getFps(app));
        assertEquals(60, RecordPrefs.getFpsValue(app));
        assertEquals("60FPS", text(main, R.id.text_fps));
        // the dialog opens on the stored value
        main.findViewById(R.id.btn_fps).performClick();
        // The reopened dialog's checked row must be the stored pick, index 3.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void microphoneWithoutPermissionAsksForItAndIsKeptOnceGranted() throws Exception {
        MainActivity main = openSettings();
        // Row 1 of the audio dialog is the microphone; with no permission granted yet, picking it
        // requests RECORD_AUDIO with code 6004 and keeps the positive button disabled.
        AlertDialog dialog = choose(main, R.id.btn_record_audio, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(6004, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array holds only zeros, and zero is PackageManager.PERMISSION_GRANTED, so
        // every requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        // The result is delivered to the activity by hand; after this the positive button must be
        // enabled.
        main.onRequestPermissionsResult(6004, request.requestedPermissions, granted);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RecordPrefs.getRecordAudio(app));
        assertEquals(main.getString(R.string.text_record_audio_mic), text(main, R.id.text_audio_record));
    }

    @Test
    public void floatingRecorderSwitchStartsItsService() throws Exception {
        MainActivity main = openSettings();
        // Each click toggles the switch: the first starts FloatingRecorderService and sets the
        // pref, the second stops the service and clears the pref.
        main.findViewById(R.id.switch_recorder).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingRecorderService.class.getName(), started.getComponent().getClassName());
        assertTrue(RecordPrefs.isFloatingRecorder(app));

        main.findViewById(R.id.switch_recorder).performClick();
        assertEquals(FloatingRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(RecordPrefs.isFloatingRecorder(app));

        // kept in step with the floating buttons by the EncodeOptions event (2: screenshot ball)
        EventBusUtils.post(new EncodeOptions(2, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CompoundButton) main.findViewById(R.id.switch_sc)).isChecked());
        Intent next;
        // Started services are queued, so entries are drained until the screenshot service turns
        // up; a null means it never started and the assert below fails.
        do {
            next = shadowOf(app).getNextStartedService();
        } while (next != null && !FloatingScreenshotService.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
    }

    @Test
    public void premiumButtonWithoutStoreLeavesPremiumOff() throws Exception {
        MainActivity main = openSettings();
        // Opens the premium dialog and clicks that dialog's own get-premium button; the test
        // expects premium to remain off afterwards.
        main.findViewById(R.id.btn_get_premium).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_get_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PremiumPreferences.isPremium(app));
        // no maker's auto-start screen on this device: its button stays hidden
        assertEquals(android.view.View.GONE, main.findViewById(R.id.btn_power_opt).getVisibility());
    }

    @Test
    public void feedbackMailSubjectCarriesTheAppVersion() throws Exception {
        MainActivity main = openSettings();
        // Launches made during setup are cleared so that the next started activity is the feedback
        // one.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.btn_feedback).performClick();
        String subject = shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must begin with the app name, the version in parentheses and a colon; the
        // subject itself is the failure message.
        assertTrue(subject, subject.startsWith(app.getString(R.string.app_name) + "(1.1.0): "));
    }
}
