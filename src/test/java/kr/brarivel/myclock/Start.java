package kr.brarivel.myclock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(Host.app(), Settings.class));
        Settings home = Robolectric.buildActivity(Settings.class, launch).setup().get();
        Host.settle();
        save("home", home.getWindow().getDecorView());
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            save("update", ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        }
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(screen);
        page.setOrientation(LinearLayout.VERTICAL);
        screen.setContentView(page);
        String[] names = {"wide", "square", "cover"};
        int[][] sizes = {{250, 115}, {115, 115}, {352, 339}};
        int[] ids = {Host.place(ClockWidget.class, 1, Host.size(250, 115)), Host.place(SquareWidget.class, 2, Host.size(115, 115)),
            Host.place(CoverWidget.class, 3, Host.size(352, 339))};
        for (int i = 0; i < ids.length; i++) {
            page.addView(launcher.getViewFor(ids[i]), ClockWidget.pixels(screen, sizes[i][0]), ClockWidget.pixels(screen, sizes[i][1]));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
