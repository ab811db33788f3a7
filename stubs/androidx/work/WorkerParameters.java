// Stand-in for androidx.work's WorkerParameters (not the real library): what WorkManager hands a
// worker it creates (its input data).
package androidx.work;

public final class WorkerParameters {
    final Data inputData;

    WorkerParameters(Data inputData) { this.inputData = inputData; }
}
