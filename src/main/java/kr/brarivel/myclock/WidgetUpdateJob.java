/*
 * Keeps the widgets' cached release status current through scheduled jobs. sync keeps a persisted
 * 30-minute periodic job and a one-off catch-up job while any of the three widget types is placed,
 * and cancels both when none remain. onStartJob runs refreshWidgetStatus on a worker thread and
 * posts completion to the main looper. The running map, touched only on the main thread, lets
 * onStopJob and the completion callback agree on which of them ends each job.
 */
package kr.brarivel.myclock;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Refreshes the cached update status used by the home screen widgets. */
public final class WidgetUpdateJob extends JobService {
    private static final int PERIODIC = 10501;
    private static final int INITIAL = 10502;
    private static final long INTERVAL = TimeUnit.MINUTES.toMillis(30);
    /**
     * Maps each active job to its worker; an entry already removed by onStopJob makes the later
     * completion callback return without calling jobFinished.
     */
    private final Map<JobParameters, Thread> running = new HashMap<>();

    static void sync(Context context, boolean requestInitial) {
        if (!UpdateCheck.officialPackage(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        if (!hasWidgets(context)) {
            scheduler.cancel(PERIODIC);
            scheduler.cancel(INITIAL);
            return;
        }
        ComponentName service = new ComponentName(context, WidgetUpdateJob.class);
        // A missing periodic job, as for the first widget or after all were removed, also forces
        // an initial refresh.
        boolean periodicExists = scheduler.getPendingJob(PERIODIC) != null;
        if (!periodicExists) {
            // Persisted periodic refresh while any widget exists.
            scheduler.schedule(new JobInfo.Builder(PERIODIC, service)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(INTERVAL)
                    .setPersisted(true)
                    .build());
            requestInitial = true;
        }
        // One-off refresh so the widgets catch up without waiting for the periodic job.
        if (requestInitial && scheduler.getPendingJob(INITIAL) == null) {
            // The pending check keeps an already queued one-off job instead of replacing it;
            // failed runs back off exponentially from two minutes.
            scheduler.schedule(new JobInfo.Builder(INITIAL, service)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(TimeUnit.MINUTES.toMillis(2),
                            JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        }
    }

    private static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(new ComponentName(context, ClockWidget.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, SquareWidget.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, CoverWidget.class)).length > 0;
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        // Reject a stale request if the last widget was removed after it was queued.
        if (!hasWidgets(this)) {
            // sync cancels both jobs once no widget remains; returning false tells the scheduler
            // no work is in progress.
            sync(this, false);
            return false;
        }
        Thread thread = new Thread(() -> {
            boolean retry = !UpdateCheck.refreshWidgetStatus(getApplicationContext());
            new Handler(getMainLooper()).post(() -> {
                if (running.remove(parameters) == null) return;
                // Only the one-off job asks to be rescheduled after a failure, and only while a
                // widget still exists; the periodic job simply waits for its next interval.
                jobFinished(parameters, retry && parameters.getJobId() == INITIAL && hasWidgets(this));
            });
        }, "myclock-widget-check");
        running.put(parameters, thread);
        thread.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Thread thread = running.remove(parameters);
        if (thread != null) thread.interrupt();
        // Asks the scheduler to retry the interrupted job only if widgets remain.
        return hasWidgets(this);
    }
}
