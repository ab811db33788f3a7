// Stand-in for Play services' Continuation (not the real library): what Task.continueWithTask
// runs once the earlier task completes.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
