/*
 * Robolectric tests for Settings when it is started from the app icon as the home screen. The
 * first test checks the visible texts and that the add button asks the launcher to pin one wide
 * widget. The second sets the manufacturer to samsung and places two cover widgets. It checks that
 * starting the screen schedules job 10501 again, and that each cover widget gets its own numbered
 * edit entry, which opens the editor for that widget's id.
 */
package kr.brarivel.myclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeScreenPinsWidgets() {
        Host.launcher();
        Settings home = Host.launch();
        List<String> texts = Host.texts(home.getWindow().getDecorView());
        // The last text is the credit line with the version on a second line.
        assertTrue(texts.containsAll(List.of("나만의시계", "새 버전 확인", "가로형 추가", "정사각형 추가", "나만의시계 · brarivel\nv1.0")));
        // The line right after the update-check button is the instruction text.
        assertTrue(texts.get(texts.indexOf("새 버전 확인") + 1).startsWith("홈 화면 빈 곳을 길게 눌러"));
        // Without the samsung manufacturer no cover-widget edit entry is shown.
        assertFalse(texts.contains("커버 화면 시계 편집"));
        Host.click(home, "가로형 추가");
        // Pinning only asks the launcher; the toast tells the user to confirm there.
        assertEquals("홈 화면에서 추가를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        AppWidgetManager manager = AppWidgetManager.getInstance(home);
        // The launcher binds exactly one wide widget, and no square one.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(home, ClockWidget.class)).length);
        assertEquals(0, manager.getAppWidgetIds(new ComponentName(home, SquareWidget.class)).length);
    }

    @Test public void samsungHomeEditsEachCoverWidget() {
        ShadowBuild.setManufacturer("samsung");
        Host.launcher();
        Host.place(CoverWidget.class, 7, Host.size(352, 339));
        Host.place(CoverWidget.class, 8, Host.size(352, 339));
        JobScheduler jobs = Host.app().getSystemService(JobScheduler.class);
        // The jobs are cleared first, so the pending job below must have been scheduled by
        // starting the screen.
        jobs.cancelAll();
        Settings home = Host.launch();
        assertNotNull("starting syncs the update jobs", jobs.getPendingJob(10501));
        // Entries are numbered in the order of the cover widget ids, so entry 2 belongs to id 8.
        Host.click(home, "커버 화면 시계 2 편집");
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.class.getName(), editor.getComponent().getClassName());
        assertEquals(8, editor.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The first cover widget keeps its own entry.
        assertNotNull(Host.find(home.getWindow().getDecorView(), "커버 화면 시계 1 편집"));
    }
}
