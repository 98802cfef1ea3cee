/*
 * Stand-in for the browser Java Plug-in's LiveConnect class (plugin.jar, which no registry
 * serves), with only the members the applet calls. The window it returns is the page's: call()
 * prints the function's name with the applet's getRc() and getAppletStatus(), read by reflection
 * as the page's script reads them, and returns null.
 * JDK 17's own module jdk.jsobject holds this package without getWindow(Applet): with release 8
 * the compiler sees only this class, and every JVM that runs the applet starts with
 * --limit-modules java.se (plus jdk.httpserver where it also serves DSS), which leaves that module
 * out so that this class is the one loaded.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

  public abstract Object call(String methodName, Object[] args);

  public static JSObject getWindow(final Applet applet) {
    return new JSObject() {
      // args are ignored here, while the plug-in passes them to the script function.
      public Object call(String methodName, Object[] args) {
        try {
          System.out.println("JS " + methodName + ": rc=" + applet.getClass().getMethod("getRc").invoke(applet)
              + " stato=" + applet.getClass().getMethod("getAppletStatus").invoke(applet));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        return null;
      }
    };
  }
}
