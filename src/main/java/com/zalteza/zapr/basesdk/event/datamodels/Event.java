/*
 * Holds one SDK event and renders it as a single JSON line. EventBuilder collects the event and
 * action, its two build methods fix the debug flag, and construction stamps the time.
 */
package com.zalteza.zapr.basesdk.event.datamodels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the SDK: what happened (event), in which step (action), when, and whether it is
 * a debug event.
 */
public class Event {
    private final String event;
    private final String action;
    private final boolean debug;
    private final long time;

    private Event(String event, String action, boolean debug) {
        this.event = event;
        this.action = action;
        this.debug = debug;
        // The time is taken when build() or buildEventForDebug() runs, in milliseconds since the
        // epoch.
        this.time = System.currentTimeMillis();
    }

    /**
     * The event as one line of JSON.
     */
    @Override
    public String toString() {
        try {
            // Keys go in as event, action, debug, then time. Tests match substrings such as
            // "event":"crash","action":..., so keep this order.
            return new JSONObject().put("event", event).put("action", action)
                    .put("debug", debug).put("time", time).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class EventBuilder {
        private String event;
        private String action;

        public EventBuilder setEvent(String event) {
            this.event = event;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public Event build() {
            return new Event(event, action, false);
        }

        /**
         * Same fields as build(), with debug set to true.
         */
        public Event buildEventForDebug() {
            return new Event(event, action, true);
        }
    }
}
