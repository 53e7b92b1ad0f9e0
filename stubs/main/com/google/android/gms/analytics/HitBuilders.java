// Stand-in for com.google.android.gms:play-services-analytics, which no registry here serves: builds
// the event hits the app sends as plain maps, keys "hitType" ("event"), "category", "action",
// "label" and "value"; unset ones are left out.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> hit = new LinkedHashMap<>();

        public EventBuilder() {
            hit.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", Long.toString(value));
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }

        private EventBuilder set(String key, String value) {
            if (value == null) {
                hit.remove(key);
            } else {
                hit.put(key, value);
            }
            return this;
        }
    }
}
