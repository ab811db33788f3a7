// Stand-in for androidx.work's Data (not the real library): an immutable map of a work request's
// input values, built with Data.Builder and read back by the worker.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> values;

    private Data(Map<String, Object> values) { this.values = values; }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) { values.put(key, value); return this; }

        public Builder putLong(String key, long value) { values.put(key, value); return this; }

        public Data build() { return new Data(new HashMap<>(values)); }
    }
}
