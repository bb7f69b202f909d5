/*
 * Robolectric tests for the watermark settings screen paired with a real FloatingTextLogoService.
 * The service is created in-process and its binder is registered so the activity's bind reaches
 * it. Its overlay views are looked up in the shadow window manager. One test edits the text, size
 * and colour and switches the logo off, checking both the live overlay and WatermarkPrefs; it then
 * reopens the screen to see the controls reloaded from the prefs. The other drives logo picking
 * through the picker and the editor results until logo.png is stored.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingTextLogoService;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.WatermarkPrefs;

@RunWith(RobolectricTestRunner.class)
public class TextLogoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The overlay window of the given view class that the service added, or null. */
    static <T extends View> T overlay(Class<T> type) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getClass() == type) return type.cast(view);
        }
        return null;
    }

    private void bindService() {
        // The service is only created, not started. Its binder from onBind(null) is registered for
        // the component, so the activity's later bindService connects to this instance. This must
        // run before the activity is built.
        FloatingTextLogoService service = Robolectric.buildService(FloatingTextLogoService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatingTextLogoService.class), service.onBind(null));
    }

    /**
     * Each button opens an input dialog. The value is typed into edit_text and btn_process submits
     * it, assuming the latest dialog is the one that button just opened.
     */
    private void enter(TextLogoActivity activity, int button, String value) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(value);
        dialog.findViewById(R.id.btn_process).performClick();
    }

    @Test
    public void controlsChangeTheLiveOverlayAndAreShownAgainOnReopening() {
        // Both overlays are enabled before binding, so the service adds a text view and an image
        // view.
        WatermarkPrefs.setTextEnabled(app, true);
        WatermarkPrefs.setLogoEnabled(app, true);
        bindService();
        ActivityController<TextLogoActivity> controller = Robolectric.buildActivity(TextLogoActivity.class).setup();
        TextLogoActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The text overlay is fetched once. The later checks on this same instance show that it is
        // updated live rather than replaced.
        TextView text = overlay(TextView.class);
        assertTrue(overlay(ImageView.class) != null);

        enter(activity, R.id.btn_text_screen, "Hello");
        assertEquals("Hello", text.getText().toString());
        assertEquals("Hello", WatermarkPrefs.getTextScreen(app, null));

        enter(activity, R.id.btn_text_size, "30");
        // The size is applied in sp, so pixels are 30 times scaledDensity: at a scaledDensity of
        // 1.0 that is 30 px. Float rounding is allowed up to 0.01.
        assertEquals(30 * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
        assertEquals(30, WatermarkPrefs.getTextSize(app, 0));

        activity.findViewById(R.id.btn_text_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialog picker = null;
        // The colour picker is a DialogFragment, found among the fragments once the looper has run
        // its transaction.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ColorPickerDialog) picker = (ColorPickerDialog) fragment;
        }
        // onColorChanged only sets the pending colour. The positive button then confirms it to the
        // overlay and the prefs.
        picker.onColorChanged(0xFF00FF00);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00FF00, text.getCurrentTextColor());
        assertEquals(0xFF00FF00, WatermarkPrefs.getTextColor(app, 0));

        // Switching the logo off removes the image overlay and clears the stored flag.
        activity.findViewById(R.id.switch_logo).performClick();
        assertNull(overlay(ImageView.class));
        assertFalse(WatermarkPrefs.isLogoEnabled(app));

        // Destroying the activity removes the text overlay as well.
        controller.pause().stop().destroy();
        assertNull(overlay(TextView.class));

        // A fresh screen shows the stored text, the size as the string "30", the colour and both
        // switch states.
        TextLogoActivity again = Robolectric.buildActivity(TextLogoActivity.class).setup().get();
        assertEquals("Hello", ((TextView) again.findViewById(R.id.text_screen)).getText().toString());
        assertEquals("30", ((TextView) again.findViewById(R.id.text_size)).getText().toString());
        assertEquals(0xFF00FF00, ((ColorPanelView) again.findViewById(R.id.cpv_text_color)).getColor());
        assertTrue(((android.widget.Switch) again.findViewById(R.id.switch_text)).isChecked());
        assertFalse(((android.widget.Switch) again.findViewById(R.id.switch_logo)).isChecked());
    }

    /**
     * Native graphics mode makes the blue bitmap and the stored logo real pixel data. photo.png is
     * never written; only its path travels through the intents.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoPickedAndCutBecomesTheStoredLogo() throws Exception {
        WatermarkPrefs.setLogoEnabled(app, true);
        File photo = new File(app.getCacheDir(), "photo.png");
        File cut = new File(app.getCacheDir(), "cut.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(cut)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bindService();
        TextLogoActivity activity = Robolectric.buildActivity(TextLogoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btn_logo_screen).performClick();
        // The logo button starts CustomOptionPickerActivity for a result. The faked result returns
        // a one-item "output" list holding the photo path.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CustomOptionPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("output", new ArrayList<>(Collections.singletonList(photo.getPath()))));

        // The result starts the editor with request code 1002, the picked path and extra_output
        // true. The editor's faked result carries the cut file as its data URI.
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertEquals(1002, editor.requestCode);
        assertEquals(photo.getPath(), editor.intent.getStringExtra("extra_data_result"));
        assertTrue(editor.intent.getBooleanExtra("extra_output", false));
        shadow.receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cut)));

        File logo = new File(app.getCacheDir(), "logo.png");
        // The logo is stored off the main thread. The loop polls up to 200 times 50 ms, about 10
        // seconds, idling the main looper each round, and stops as soon as a path is stored.
        for (int i = 0; i < 200 && WatermarkPrefs.getLogoPath(app) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The logo is kept as cache/logo.png, is not empty, and the screen's preview has a
        // drawable.
        assertEquals(logo.getPath(), WatermarkPrefs.getLogoPath(app));
        assertTrue(logo.length() > 0);
        assertTrue(((ImageView) activity.findViewById(R.id.img_logo)).getDrawable() != null);
    }
}
