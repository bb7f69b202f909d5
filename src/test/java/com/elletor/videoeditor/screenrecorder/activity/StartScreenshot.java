/*
 * Walks the real start sequence under Robolectric. Each pass loads the class named by the current
 * intent and runs it through setup(). The walk stops at MainActivity; otherwise main-looper time
 * is advanced one second at a time until the shown screen starts the next one. Native graphics
 * mode makes the final draw produce real pixels in the saved PNG.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start program of the README (mvn -q test -Dtest=StartScreenshot): launches the manifest's
 * launcher activity as Android would, follows the activities it starts until the main screen
 * shows, prints the activity shown and writes its window, drawn at 480x800, to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenshot {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            // The activity class is loaded by name from the intent's component, so any screen in
            // the chain can be followed without naming it here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            shown = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started " + type.getName());
            if (shown instanceof MainActivity) {
                break;
            }
            // let the screen's timers (the splash waits 6 s) run out
            for (int second = 0; second < 30 && (intent = shadowOf(shown).getNextStartedActivity()) == null; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        System.out.println("Shown: " + shown.getClass().getName());
        assertEquals(MainActivity.class, shown.getClass());

        View decor = shown.getWindow().getDecorView();
        // EXACTLY specs and a layout at 0,0 give the decor a fixed 480x800 size, so drawing fills
        // the bitmap exactly.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
    }
}
