/*
 * Records screens and events by writing each name and its parameter map to the debug log under the
 * caller's tag; the single instance is created on first use under a lock.
 */
package utils;

import java.util.Map;

/**
 * No analytics service is used: each screen and event is written to the log.
 */
public class Analytics {

    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logScreen(String screenName, Map params) {
        Logger.log(Logger.getTag(), "Screen [" + screenName + "] " + params);
    }

    public void logEvent(String eventName, Map params) {
        Logger.log(Logger.getTag(), "Event [" + eventName + "] " + params);
    }
}
