/*
 * Robolectric tests for the editor activity, Settings, which is reached by tapping a placed wide
 * widget (id 1, 250×115). Each test builds the editor from the intent the tap started. It then
 * drives the editor through its visible labels, its sliders and raw touch events on the preview.
 * The results are read back from the preview's photo bitmap, its views, the stored settings and
 * the launcher's copy of the widget. The preview shows the widget at its own unscaled size and
 * scales it to fit, so touch points are converted by that scale.
 */
package kr.brarivel.myclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextClock;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Initialised before each test, so the launcher knows the app's providers before open() places
     * a widget.
     */
    private final ShadowAppWidgetManager launcher = Host.launcher();

    /** Places a wide widget and opens its editor by tapping it, as the user does. */
    private Settings open() {
        Host.place(ClockWidget.class, 1, Host.size(250, 115));
        // The tap on the launcher's view starts the editor; the next line takes that started
        // intent, so the editor gets the widget id the widget itself put there.
        launcher.getViewFor(1).performClick();
        return Robolectric.buildActivity(Settings.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
    }

    /** Picks a 3000×2000 picture, red on the left and blue on the right, in the document picker. */
    private static void pick(Settings editor) throws Exception {
        Host.click(editor, "배경 사진 선택");
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The editor must request any image through the system document picker.
        assertEquals("android.intent.action.OPEN_DOCUMENT", request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        Bitmap picture = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(picture).drawRect(1500, 0, 3000, 2000, blue);
        File file = new File(editor.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file as the picker's result to the pending request, which makes the editor
        // load the picture.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static int pixel(Settings editor, int x, int y) {
        // Reads from the bitmap shown in the preview's photo view, so x and y are in that bitmap's
        // pixels, not in widget units.
        return Host.photo(editor.findViewById(R.id.widget)).getPixel(x, y);
    }

    private static SeekBar slider(Settings editor, String name) {
        // Starts at the label text with this name, then searches that label's parent for the
        // SeekBar whose content description is the same name.
        ViewGroup content = (ViewGroup) Host.find(editor.getWindow().getDecorView(), name).getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (name.equals(content.getChildAt(i).getContentDescription())) return (SeekBar) content.getChildAt(i);
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // The down time is always 0, so `time` is the time elapsed since the gesture began; a long
        // press depends on that gap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test public void editorShowsAScaledPreviewAndRefusesOtherWidgets() {
        Settings editor = open();
        View widget = editor.findViewById(R.id.widget), preview = (View) widget.getParent();
        assertEquals(250, widget.getWidth());
        assertEquals(115, widget.getHeight());
        // The widget keeps its 250×115 layout and is scaled to fill the preview's width; the
        // preview's height follows from the same scale.
        assertEquals(preview.getWidth() / 250f, widget.getScaleX(), 0.001);
        assertEquals(Math.round(115 * widget.getScaleX()), preview.getHeight());
        AppWidgetProviderInfo foreign = new AppWidgetProviderInfo();
        foreign.provider = new ComponentName("com.example.other", "com.example.other.Clock");
        // Id 2 belongs to another app's provider and id 99 is not bound at all; the editor must
        // cancel and finish for both.
        launcher.addBoundWidget(2, foreign);
        for (int id : new int[] {2, 99}) {
            Settings refused = Robolectric.buildActivity(Settings.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
            assertTrue(refused.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        }
    }

    @Test public void pickedPhotoIsShownAndSlidersAndDragMoveIt() throws Exception {
        Settings editor = open();
        SeekBar zoom = slider(editor, "사진 확대"), x = slider(editor, "사진 좌우 위치");
        // The sliders are moved away from their defaults first, so the asserts below show that a
        // new pick resets zoom to 0 and the horizontal position to 50.
        zoom.setProgress(30);
        x.setProgress(10);
        pick(editor);
        assertEquals(0, zoom.getProgress());
        assertEquals(50, x.getProgress());
        // With zoom 0 and position 50 the whole picture fits: the left quarter of the bitmap is
        // red and the right quarter is blue.
        assertEquals(Color.RED, pixel(editor, 125, 115));
        assertEquals(Color.BLUE, pixel(editor, 375, 115));
        zoom.setProgress(50);
        x.setProgress(0);
        // At zoom 50 with position 0 the view shows the left part of the picture, so even the
        // right quarter is red.
        assertEquals(Color.RED, pixel(editor, 375, 115));
        View preview = (View) editor.findViewById(R.id.widget).getParent();
        x.setProgress(100);
        assertEquals(Color.BLUE, pixel(editor, 125, 115));
        // A drag of 100 preview pixels to the right, with no long press, pans the photo: the
        // position falls from 100 to 62 and the left quarter turns red again.
        touch(preview, MotionEvent.ACTION_DOWN, 20, 100, 0);
        touch(preview, MotionEvent.ACTION_MOVE, 120, 100, 10);
        touch(preview, MotionEvent.ACTION_UP, 120, 100, 20);
        assertEquals(62, x.getProgress());
        assertEquals(Color.RED, pixel(editor, 125, 115));
        Host.click(editor, "기본 배경으로");
        // The default background colour, the same one an unedited square widget shows.
        assertEquals(0xFF173A30, pixel(editor, 125, 115));
    }

    @Test public void textSwitchesChangeThePreview() {
        Settings editor = open();
        Host.click(editor, "12시간제 (오전·오후 표시)");
        Host.click(editor, "날짜와 요일 표시");
        Host.click(editor, "검정 글자");
        TextClock time = editor.findViewById(R.id.time);
        // With 12-hour mode on, the format with the am/pm marker is used even in 24-hour mode.
        assertEquals("a h:mm", time.getFormat24Hour().toString());
        assertEquals(Color.BLACK, time.getCurrentTextColor());
        // Turning the date switch off hides the date line; the wide widget shows it by default.
        assertEquals(View.GONE, editor.findViewById(R.id.date).getVisibility());
    }

    @Test public void longPressDragMovesTheClockToAFreePlaceAboveTheFooter() {
        Settings editor = open();
        ViewGroup widget = editor.findViewById(R.id.widget);
        float scale = widget.getScaleX();
        Rect clock = bounds(widget, R.id.clock_text);
        View preview = (View) widget.getParent();
        // The clock's bounds are in unscaled widget coordinates, so they are multiplied by the
        // scale to get preview touch points.
        touch(preview, MotionEvent.ACTION_DOWN, clock.centerX() * scale, clock.centerY() * scale, 0);
        // The move arrives 1000 ms after the down, which makes it a long press. It goes 60 units
        // left and far below the widget, so the clock should stop with its bottom on the footer's
        // top.
        touch(preview, MotionEvent.ACTION_MOVE, (clock.centerX() - 60) * scale, 1000, 1000);
        touch(preview, MotionEvent.ACTION_UP, (clock.centerX() - 60) * scale, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is rebuilt after the drop, so the widget is looked up again; the new layout
        // has the free-placement clock layer.
        widget = editor.findViewById(R.id.widget);
        assertNotNull(widget.findViewById(R.id.clock_layer));
        Rect moved = bounds(widget, R.id.clock_text);
        assertEquals(clock.left - 60, moved.left, 1);
        assertEquals(bounds(widget, R.id.footer).top, moved.bottom, 1);
        Host.click(editor, "위젯에 적용");
        // Applying carries the free placement over to the launcher's widget.
        assertNotNull(launcher.getViewFor(1).findViewById(R.id.clock_layer));
    }

    @Test public void applyStoresTheSettingsRedrawsTheWidgetAndReturnsOk() throws Exception {
        Settings editor = open();
        pick(editor);
        Host.click(editor, "검정 글자");
        Host.click(editor, "위젯에 적용");
        BitmapFactory.Options stored = new BitmapFactory.Options();
        stored.inJustDecodeBounds = true;
        // Only the bounds are decoded. The stored photo is 1500 px wide for the 3000 px pick.
        BitmapFactory.decodeFile(ClockWidget.photo(editor, 1).getPath(), stored);
        assertEquals(1500, stored.outWidth);
        assertTrue(ClockWidget.prefs(editor, 1).getBoolean("dark", false));
        View widget = launcher.getViewFor(1);
        assertEquals(Color.BLACK, ((TextClock) widget.findViewById(R.id.time)).getCurrentTextColor());
        int red = Host.photo(widget).getPixel(100, 115);
        // Checked with margins rather than for exact red, so small colour shifts in the stored
        // copy still pass.
        assertTrue(Color.red(red) > 240 && Color.blue(red) < 16);
        // Applying leaves job 10501 scheduled.
        assertNotNull(editor.getSystemService(JobScheduler.class).getPendingJob(10501));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result intent names the edited widget, and the editor finishes.
        assertEquals(1, shadowOf(editor).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(editor.isFinishing());
    }

    private static Rect bounds(ViewGroup widget, int id) {
        View view = widget.findViewById(id);
        // Offsets the view's own rectangle into the widget's unscaled coordinates, so the
        // preview's scale is not applied.
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        widget.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }
}
