/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject, which no registry serves.
 * It holds only what the applet calls: getWindow gives the page window that the page stand-in set
 * for an applet, and call runs one of that page's functions, which the page stand-in implements.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject
{
    private static final Map<Applet, JSObject> windows = new ConcurrentHashMap<>();

    /** Called by the page stand-in before the applet's init(). */
    public static void setWindow(Applet applet, JSObject window)
    {
        windows.put(applet, window);
    }

    public static JSObject getWindow(Applet applet)
    {
        return windows.get(applet);
    }

    /** Calls the page's function of that name; args may be null. */
    public abstract Object call(String methodName, Object[] args);
}
