// Stand-in for androidx.work's ExistingWorkPolicy (not the real library): KEEP leaves pending or
// running work of the same unique name in place and drops the new request.
package androidx.work;

public enum ExistingWorkPolicy {
    KEEP
}
