// Stand-in for androidx.work's ListenableWorker (not the real library): base of a worker, giving
// it the application context, its input data and whether WorkManager has stopped it; Result is
// what a run reports.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;
    private final WorkerParameters parameters;
    private volatile boolean stopped;

    public ListenableWorker(Context context, WorkerParameters parameters) {
        this.context = context.getApplicationContext();
        this.parameters = parameters;
    }

    public final Context getApplicationContext() { return context; }

    public final Data getInputData() { return parameters.inputData; }

    public final boolean isStopped() { return stopped; }

    final void stop() { stopped = true; }

    abstract Result run();

    public static final class Result {
        private Result() {}

        public static Result success() { return new Result(); }
    }
}
