// Stand-in for androidx.work's OneTimeWorkRequest (not the real library): which worker class to
// run once, with what input data and under which tags.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final Set<String> tags;

    private OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        tags = new HashSet<>(builder.tags);
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData = new Data.Builder().build();
        private final Set<String> tags = new HashSet<>();

        public Builder(Class<? extends ListenableWorker> workerClass) { this.workerClass = workerClass; }

        public Builder setInputData(Data inputData) { this.inputData = inputData; return this; }

        public Builder addTag(String tag) { tags.add(tag); return this; }

        // This stand-in keeps no results after work ends, which meets any minimum.
        public Builder keepResultsForAtLeast(long duration, TimeUnit unit) { return this; }

        public OneTimeWorkRequest build() { return new OneTimeWorkRequest(this); }
    }
}
