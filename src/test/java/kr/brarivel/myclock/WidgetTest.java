/*
 * Robolectric tests for the widget providers, for each instance's stored settings and for the
 * layout builder. Widgets are placed through Host, which binds ids and sends update broadcasts.
 * The tests then read the launcher's views, the photo bitmaps and the pending jobs. Some call
 * ClockWidget.buildViews directly and inflate and lay out the RemoteViews with apply(). Settings
 * are per widget id in ClockWidget.prefs, and photos are files at ClockWidget.photo.
 */
package kr.brarivel.myclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /**
     * Initialised before each test so the providers are installed before any widget is placed.
     */
    private final ShadowAppWidgetManager launcher = Host.launcher();
    private final JobScheduler jobs = Host.app().getSystemService(JobScheduler.class);

    private static void saveRedPhoto(int id) throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Writes the file where the provider looks for this id's photo, so a widget placed later
        // with this id shows it.
        try (FileOutputStream out = new FileOutputStream(ClockWidget.photo(Host.app(), id))) {
            red.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
    }

    @Test public void placedWidgetsDrawEachInstanceFromItsSettings() throws Exception {
        saveRedPhoto(1);
        // Only id 2 gets settings, so id 1 shows the defaults: 24-hour time, a date and white
        // text.
        ClockWidget.prefs(Host.app(), 2).edit().putBoolean("twelve", true).putBoolean("calendar", false)
            .putBoolean("dark", true).apply();
        Host.placeEach();
        View wide = launcher.getViewFor(1), square = launcher.getViewFor(2), cover = launcher.getViewFor(3);
        TextClock time = wide.findViewById(R.id.time), squareTime = square.findViewById(R.id.time);
        assertEquals("HH:mm", time.getFormat24Hour().toString());
        assertEquals("a h:mm", squareTime.getFormat24Hour().toString());
        assertEquals(View.VISIBLE, wide.findViewById(R.id.date).getVisibility());
        assertEquals(View.GONE, square.findViewById(R.id.date).getVisibility());
        assertEquals(Color.WHITE, time.getCurrentTextColor());
        assertEquals(Color.BLACK, squareTime.getCurrentTextColor());
        // Checked with margins since the photo was stored as JPEG.
        int red = Host.photo(wide).getPixel(250, 115);
        assertTrue(Color.red(red) > 240 && Color.green(red) < 16);
        // The square widget has no photo, so it shows the default background colour.
        assertEquals(0xFF173A30, Host.photo(square).getPixel(250, 250));
        // The update label is hidden when no newer version is known.
        assertEquals(View.GONE, wide.findViewById(R.id.widget_update).getVisibility());
        assertNotNull(jobs.getPendingJob(10501));
        View[] widgets = {wide, square, cover};
        for (int i = 0; i < widgets.length; i++) {
            assertEquals("나만의시계 · brarivel  ·  v1.0", ((TextView) widgets[i].findViewById(R.id.credit)).getText().toString());
            widgets[i].performClick();
            Intent editor = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(Settings.class.getName(), editor.getComponent().getClassName());
            // Each widget opens the editor for its own id: 1, 2 and 3.
            assertEquals(i + 1, editor.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    @Test public void resizedWidgetIsRedrawnAtItsNewSize() {
        int id = Host.place(ClockWidget.class, 1, Host.size(250, 115));
        // At 250×115 the photo bitmap is 230 px high; after the options change to 200×200 and the
        // broadcast, it is 500 px high.
        assertEquals(230, Host.photo(launcher.getViewFor(id)).getHeight());
        AppWidgetManager.getInstance(Host.app()).updateAppWidgetOptions(id, Host.size(200, 200));
        Host.send(ClockWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Host.size(200, 200)));
        assertEquals(500, Host.photo(launcher.getViewFor(id)).getHeight());
    }

    @Test public void sizeFollowsOrientationAndProvider() {
        AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
        // Empty options, or zeros for the cover widget, fall back to each provider's default size.
        int wide = Host.place(ClockWidget.class, 1, new Bundle()), square = Host.place(SquareWidget.class, 2, new Bundle());
        int cover = Host.place(CoverWidget.class, 3, Host.size(0, 0));
        assertArrayEquals(new int[] {250, 115}, ClockWidget.size(Host.app(), manager, wide));
        assertArrayEquals(new int[] {115, 115}, ClockWidget.size(Host.app(), manager, square));
        assertArrayEquals(new int[] {352, 339}, ClockWidget.size(Host.app(), manager, cover));
        Bundle options = Host.size(300, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 50);
        manager.updateAppWidgetOptions(wide, options);
        // In portrait the width is the 300 min width and the height is 72, although the max height
        // is 50; in landscape the 400 max width and the 100 min height are used.
        assertArrayEquals(new int[] {300, 72}, ClockWidget.size(Host.app(), manager, wide));
        RuntimeEnvironment.setQualifiers("+land");
        assertArrayEquals(new int[] {400, 100}, ClockWidget.size(Host.app(), manager, wide));
    }

    @Test public void removedWidgetLosesItsPhotoAndSettingsAndTheLastCancelsTheJobs() throws Exception {
        saveRedPhoto(4);
        ClockWidget.prefs(Host.app(), 4).edit().putBoolean("dark", true).commit();
        ComponentName service = new ComponentName(Host.app(), WidgetUpdateJob.class);
        // Both jobs are pending before the broadcasts, so an empty list afterwards shows that they
        // were cancelled.
        for (int job : new int[] {10501, 10502}) jobs.schedule(new JobInfo.Builder(job, service).setMinimumLatency(1).build());
        // Deleting id 4 removes its photo and settings; disabling, sent when the last widget goes,
        // cancels the jobs.
        Host.send(ClockWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        Host.send(ClockWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(ClockWidget.photo(Host.app(), 4).exists());
        assertTrue(ClockWidget.prefs(Host.app(), 4).getAll().isEmpty());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void replacedAppRedrawsEveryWidgetOfAllThreeProviders() {
        int[] ids = Host.placeEach();
        // The jobs are cleared and every widget is set to dark, so only the redraw on the
        // package-replaced broadcast can make the text black and reschedule job 10501.
        jobs.cancelAll();
        for (int id : ids) ClockWidget.prefs(Host.app(), id).edit().putBoolean("dark", true).commit();
        // Sent through the system rather than Host.send, so it reaches the app's registered
        // receiver.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) assertEquals(Color.BLACK, ((TextClock) launcher.getViewFor(id).findViewById(R.id.time)).getCurrentTextColor());
        assertNotNull(jobs.getPendingJob(10501));
    }

    @Test public void gridPlacesTheClockByShapeAndASeparateDateInTheSlot() {
        SharedPreferences prefs = ClockWidget.prefs(Host.app(), 9);
        // Id 9 has no settings, so this Placement starts from the default grid.
        ClockWidget.Placement grid = new ClockWidget.Placement(prefs);
        // The layout is chosen by the widget's shape: clock_12 for 250×115 and clock_11 for
        // 115×115.
        assertEquals(R.layout.clock_12, ClockWidget.buildViews(Host.app(), prefs, 250, 115, null, grid, false, true, false).getLayoutId());
        assertEquals(R.layout.clock_11, ClockWidget.buildViews(Host.app(), prefs, 115, 115, null, grid, false, true, false).getLayoutId());
        // A date position set apart from the clock hides the inline date and puts a separate date
        // view into the date slot.
        prefs.edit().putInt("dateVertical", 2).putInt("dateHorizontal", 0).commit();
        View widget = apply(ClockWidget.buildViews(Host.app(), prefs, 115, 115, null, grid, false, true, false), 115, 115);
        assertEquals(View.GONE, widget.findViewById(R.id.date).getVisibility());
        ViewGroup slot = widget.findViewById(R.id.date_slot);
        assertEquals(1, slot.getChildCount());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.separate_date).getVisibility());
    }

    @Test public void freePlacementIsClampedInsideTheWidget() {
        SharedPreferences prefs = ClockWidget.prefs(Host.app(), 9);
        // clockX and clockY at 1 would push the clock past the edges, so its padding is clamped:
        // left 250 minus the clock's width, top the layer's height minus the clock's height.
        // freeDateX .1 gives a left padding of 0.1 × 250 = 25.
        prefs.edit().putBoolean("freePosition", true).putFloat("clockX", 1f).putFloat("clockY", 1f)
            .putFloat("freeDateX", .1f).putFloat("freeDateY", 0f).commit();
        View widget = apply(ClockWidget.buildViews(Host.app(), prefs, 250, 115, null, new ClockWidget.Placement(prefs),
            false, true, false), 250, 115);
        View layer = widget.findViewById(R.id.clock_layer), clock = widget.findViewById(R.id.clock_text);
        assertEquals(250 - clock.getWidth(), layer.getPaddingLeft());
        assertEquals(layer.getHeight() - clock.getHeight(), layer.getPaddingTop());
        assertEquals(25, widget.findViewById(R.id.date_layer).getPaddingLeft());
    }

    @Test public void updateLabelShowsOnlyAboveTheInstalledVersion() {
        SharedPreferences prefs = ClockWidget.prefs(Host.app(), 9);
        for (int published : new int[] {1, 2}) {
            // Published 1 is the installed version, so the label stays hidden; 2 makes it visible.
            Host.app().getSharedPreferences("update_status", 0).edit().putInt("published", published).commit();
            View widget = apply(ClockWidget.buildViews(Host.app(), prefs, 250, 115, null, new ClockWidget.Placement(prefs),
                false, true, false), 250, 115);
            assertEquals(published > 1 ? View.VISIBLE : View.GONE, widget.findViewById(R.id.widget_update).getVisibility());
        }
    }

    private static View apply(RemoteViews views, int width, int height) {
        // Inflated into a FrameLayout, then measured and laid out at exactly width × height, so
        // sizes and paddings hold real values.
        View widget = views.apply(Host.app(), new FrameLayout(Host.app()));
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        return widget;
    }
}
