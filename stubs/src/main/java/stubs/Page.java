/*
 * Stand-in for the contract's web page in a browser with the Java Plug-in, which no registry
 * serves. It does the host's part and no more:
 *   java --limit-modules java.se -Djava.io.tmpdir=<folder>/ -cp <jar>:<lib>/*:<stubs jar> stubs.Page name=value...
 * The name=value arguments are the page's <param>s. Like a browser it creates the applet class
 * named by code= (it.soltaria.crypt.pdfsigner when absent), gives it an AppletStub that serves
 * those parameters, shows it in a window and calls init() and start(). When MAYSCRIPT isn't true it
 * then does what the page's script does: multisignerPdf(), then prints getRc() and
 * getAppletStatus(). With -DanswerDialogs=true it also plays the user where no one can (under
 * xvfb-run): it presses the default button of each dialog that opens.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Page implements AppletStub {

  private final Map<String, String> params = new HashMap<String, String>();

  public static Applet open(String... args) throws Exception {
    Page page = new Page();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      page.params.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    String code = page.params.containsKey("code") ? page.params.get("code") : "it.soltaria.crypt.pdfsigner";
    Applet applet = (Applet) Class.forName(code).newInstance();
    applet.setStub(page);

    JFrame frame = new JFrame(code);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.add(applet);
    frame.setSize(300, 120);
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
    return applet;
  }

  /** Presses the default button of every dialog that opens from now on. */
  public static void answerDialogs() {
    Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
      public void eventDispatched(AWTEvent e) {
        if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
          final JButton button = ((JDialog) e.getSource()).getRootPane().getDefaultButton();
          if (button != null) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                button.doClick();
              }
            });
          }
        }
      }
    }, AWTEvent.WINDOW_EVENT_MASK);
  }

  public static void main(String[] args) throws Exception {
    if (Boolean.getBoolean("answerDialogs")) {
      answerDialogs();
    }
    Applet applet = open(args);
    if (!"true".equalsIgnoreCase(applet.getParameter("MAYSCRIPT"))) {
      applet.getClass().getMethod("multisignerPdf").invoke(applet);
      System.out.println("rc=" + applet.getClass().getMethod("getRc").invoke(applet)
          + " stato=" + applet.getClass().getMethod("getAppletStatus").invoke(applet));
      System.exit(0);
    }
  }

  public boolean isActive() {
    return true;
  }

  /**
   * This returns null here, as do the code base and the applet context, unlike a browser, which
   * supplies all three.
   */
  public URL getDocumentBase() {
    return null;
  }

  public URL getCodeBase() {
    return null;
  }

  /**
   * Names are case-sensitive here, unlike the plug-in, where parameter names are case-insensitive.
   */
  public String getParameter(String name) {
    return params.get(name);
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }
}
