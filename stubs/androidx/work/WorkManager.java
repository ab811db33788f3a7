// Stand-in for androidx.work's WorkManager (not the real library): enqueueUniqueWork runs the
// request's worker class with its input data on a background thread, once per unique name while
// one is pending or running (KEEP); cancelAllWorkByTag drops matching work and stops running
// workers (isStopped() turns true). Nothing is kept after work ends.
package androidx.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Map<String, Job> unique = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) { this.context = context; }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    public synchronized void enqueueUniqueWork(String name, ExistingWorkPolicy policy,
                                               OneTimeWorkRequest request) {
        if (unique.containsKey(name)) return;
        Job job = new Job(name, request);
        unique.put(name, job);
        executor.execute(job);
    }

    public synchronized void cancelAllWorkByTag(String tag) {
        for (Job job : new ArrayList<>(unique.values())) {
            if (!job.request.tags.contains(tag)) continue;
            job.cancelled = true;
            if (job.worker != null) job.worker.stop();
            unique.remove(job.name);
        }
    }

    private final class Job implements Runnable {
        final String name;
        final OneTimeWorkRequest request;
        boolean cancelled;
        ListenableWorker worker;

        Job(String name, OneTimeWorkRequest request) { this.name = name; this.request = request; }

        @Override
        public void run() {
            try {
                ListenableWorker created = request.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.inputData));
                synchronized (WorkManager.this) {
                    if (cancelled) return;
                    worker = created;
                }
                created.run();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            } finally {
                synchronized (WorkManager.this) {
                    if (unique.get(name) == this) unique.remove(name);
                }
            }
        }
    }
}
