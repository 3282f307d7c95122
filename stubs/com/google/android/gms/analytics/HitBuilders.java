// Stand-in for Google Analytics' HitBuilders, written for this project: not the vendor's code.
// Each builder collects its fields into the map that Tracker.send records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public ExceptionBuilder() {
            fields.put("type", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            fields.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            fields.put("fatal", String.valueOf(fatal));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public ScreenViewBuilder() {
            fields.put("type", "screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String value) {
            fields.put("dimension" + index, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }
}
