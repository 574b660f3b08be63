/*
 * Supplies one Clipboard for the whole process, picked once when the class loads: the system
 * clipboard when the toolkit grants it, otherwise a private in-memory one.
 */
package landelia.util.desktop;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.logging.Logger;

public class ClipboardUtil {

  private static final Clipboard CLIPBOARD;
  public static final Logger LOG = Logger.getLogger("landelia.util.desktop.ClipboardUtil");


  static {
    Clipboard clipboard = null;

    try {
      clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    } catch (SecurityException | HeadlessException ex) {
      LOG.warning("Unable to use system clipboard.  Using internal clipboard.");
      clipboard = new Clipboard("Sandbox Clipboard");
    }

    CLIPBOARD = clipboard;
  }

  private ClipboardUtil() {
    // all static fields/methods
  }

  public static Clipboard getClipboard() {
    return CLIPBOARD;
  }
}
