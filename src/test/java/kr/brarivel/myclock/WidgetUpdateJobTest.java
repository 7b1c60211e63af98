/*
 * Tests drive WidgetUpdateJob under Robolectric through the Host helpers, checking which jobs
 * exist and how each run ends. Placing a widget must leave a persisted 30-minute periodic job and
 * a one-off job, while a sync with no widget schedules nothing. A run against a local HTTPS folder
 * serving a version-2 manifest must cache that version and show the widget's update label, whose
 * click opens the update action. Runs without widgets cancel both jobs, and a run with no server
 * started asks for a retry only for the one-off job.
 */
package kr.brarivel.myclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateJobTest {
    /**
     * Job ids the tests expect WidgetUpdateJob to schedule: PERIODIC for the repeating job and
     * INITIAL for the one-off job.
     */
    private static final int PERIODIC = 10501, INITIAL = 10502;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Scheduler of the Robolectric application, queried for pending jobs and used to schedule jobs
     * directly.
     */
    private final JobScheduler jobs = Host.app().getSystemService(JobScheduler.class);

    /**
     * Only the job id is set; every other field is null, zero or false, which is enough to call
     * onStartJob directly as the scheduler would.
     */
    private static JobParameters job(int id) {
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test public void placedWidgetKeepsAPersistedPeriodicAndAOneOffJob() {
        WidgetUpdateJob.sync(Host.app(), true);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        Host.launcher();
        Host.place(SquareWidget.class, 1, Host.size(115, 115));
        JobInfo periodic = jobs.getPendingJob(PERIODIC);
        assertTrue(periodic.isPersisted());
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.getIntervalMillis());
        assertFalse(jobs.getPendingJob(INITIAL).isPeriodic());
    }

    /**
     * The server is stopped in the finally block so its port is freed even when the run throws,
     * and Host.settle runs before the finish checks.
     */
    @Test public void runCachesThePublishedVersionAndTheWidgetOffersTheUpdate() throws Exception {
        Path root = folder.getRoot().toPath();
        Host.publish(root, Host.manifest(2, "/downloads/myclock.apk"), null);
        HttpsServer server = Host.serve(root);
        ShadowAppWidgetManager launcher = Host.launcher();
        int id = Host.place(ClockWidget.class, 1, Host.size(250, 115));
        assertEquals(View.GONE, launcher.getViewFor(id).findViewById(R.id.widget_update).getVisibility());
        WidgetUpdateJob service = Robolectric.setupService(WidgetUpdateJob.class);
        try {
            assertTrue(service.onStartJob(job(PERIODIC)));
            Host.settle();
        } finally {
            server.stop(0);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(2, UpdateCheck.cachedVersion(Host.app()));
        View label = launcher.getViewFor(id).findViewById(R.id.widget_update);
        assertEquals(View.VISIBLE, label.getVisibility());
        label.performClick();
        assertEquals("kr.brarivel.myclock.OPEN_UPDATE", shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    /**
     * No server is started in this test; for each id, only the INITIAL run requests a reschedule.
     */
    @Test public void failedRunRetriesOnlyTheOneOffJob() throws Exception {
        Host.launcher();
        Host.place(ClockWidget.class, 1, Host.size(250, 115));
        for (int id : new int[] {PERIODIC, INITIAL}) {
            WidgetUpdateJob service = Robolectric.setupService(WidgetUpdateJob.class);
            service.onStartJob(job(id));
            Host.settle();
            assertTrue(shadowOf(service).getIsJobFinished());
            assertEquals(id == INITIAL, shadowOf(service).getIsRescheduleNeeded());
        }
    }

    /**
     * Each job gets a 1 ms latency because JobInfo.Builder refuses to build a job with no
     * constraints; no widget is placed, so onStartJob must return false.
     */
    @Test public void staleRunWithoutWidgetsCancelsBothJobs() {
        ComponentName service = new ComponentName(Host.app(), WidgetUpdateJob.class);
        for (int id : new int[] {PERIODIC, INITIAL}) jobs.schedule(new JobInfo.Builder(id, service).setMinimumLatency(1).build());
        assertFalse(Robolectric.setupService(WidgetUpdateJob.class).onStartJob(job(INITIAL)));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
