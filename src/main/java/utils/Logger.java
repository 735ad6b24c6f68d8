/*
 * Writes debug and error lines to the Android log; callers pass getTag(), which finds their class
 * name from the current stack.
 */
package utils;

import android.util.Log;

/**
 * The app's log. Each line is tagged with the class that wrote it.
 */
public class Logger {

    /**
     * Names the calling class, without its package or inner class part.
     */
    public static String getTag() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            // Skips frames of Logger itself, of Thread.getStackTrace and of the runtime's dalvik
            // classes, so the first frame left is the caller of getTag. For example,
            // utils.AdHelper$1 becomes AdHelper$1 and then AdHelper.
            if (className.equals(Logger.class.getName()) || className.equals(Thread.class.getName()) || className.startsWith("dalvik.")) {
                continue;
            }
            className = className.substring(className.lastIndexOf(".") + 1);
            int innerIndex = className.indexOf("$");
            return innerIndex > 0 ? className.substring(0, innerIndex) : className;
        }
        return "Logger";
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
