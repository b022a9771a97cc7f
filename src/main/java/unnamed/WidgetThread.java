/*
 * Holds a single background Looper thread for widget work, along with a shared map of widget
 * state. Both are created once, when the class is first loaded.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

public abstract class WidgetThread {
    public static final Handler handler;
    public static final HashMap widgetStates;

    // Widget work runs on its own background thread
    static {
        // Work posted to handler runs one task at a time, in order, on this one thread.
        HandlerThread handlerThread = new HandlerThread("widgets");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        widgetStates = new HashMap();
    }
}
