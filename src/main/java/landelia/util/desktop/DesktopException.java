/*
 * Checked exception thrown by association calls, carrying only a message.
 */
package landelia.util.desktop;

public class DesktopException extends Exception {

  public DesktopException(String msg) {
    super(msg);
  }
}
