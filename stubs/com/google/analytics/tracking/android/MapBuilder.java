// Stand-in for Google Analytics v3's MapBuilder (libGoogleAnalyticsServices, not served by Maven
// Central): builds the hit's fields as a map for the EasyTracker stand-in.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    private MapBuilder put(String key, Object value) {
        if (value != null) map.put(key, value.toString());
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        // The hits use plain key names in this stub, unlike Google Analytics v3, whose MapBuilder
        // uses its Fields keys such as &t and &ec.
        return new MapBuilder().put("hitType", "event").put("eventCategory", category)
                .put("eventAction", action).put("eventLabel", label).put("eventValue", value);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder().put("hitType", "exception").put("exDescription", description)
                .put("exFatal", fatal);
    }

    public static MapBuilder createSocial(String network, String action, String target) {
        return new MapBuilder().put("hitType", "social").put("socialNetwork", network)
                .put("socialAction", action).put("socialTarget", target);
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
