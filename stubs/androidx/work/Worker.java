// Stand-in for androidx.work's Worker (not the real library): a worker whose doWork runs on a
// WorkManager background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters parameters) { super(context, parameters); }

    public abstract Result doWork();

    @Override
    final Result run() { return doWork(); }
}
