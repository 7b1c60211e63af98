package kr.brarivel.myclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the phone and its launcher (not part of the test run): it
 * starts Settings from the launcher, places one widget of each provider, taps the wide one to open
 * its editor, and saves each screen as a PNG under target/screens, printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-rKR-w360dp-h760dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ShadowAppWidgetManager launcher = Host.launcher();
        Settings home = Host.launch();
        Host.settle();
        save("home", home.getWindow().getDecorView());
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            save("update", ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        }
        // The launcher's page: attached to a window, so the clocks show the time.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(screen);
        page.setOrientation(LinearLayout.VERTICAL);
        screen.setContentView(page);
        String[] names = {"wide", "square", "cover"};
        int[] ids = Host.placeEach();
        for (int id : ids) {
            int[] size = ClockWidget.size(screen, AppWidgetManager.getInstance(screen), id);
            page.addView(launcher.getViewFor(id), ClockWidget.pixels(screen, size[0]), ClockWidget.pixels(screen, size[1]));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ids.length; i++) save(names[i], launcher.getViewFor(ids[i]));
        launcher.getViewFor(ids[0]).performClick();
        Settings editor = Robolectric.buildActivity(Settings.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
        save("editor", editor.getWindow().getDecorView());
    }

    private static void save(String name, View view) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + ": " + Host.texts(view));
    }
}
