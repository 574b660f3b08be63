/*
 * Mac provider that reports itself unavailable and supports no OS version. It still answers with
 * ICNS icons, a hidden per-user data folder and the Desktop folder under home. Associations stay
 * unsupported, inherited from the default provider.
 */
package landelia.util.desktop;

import java.io.File;
import java.util.logging.Logger;

public class MacDesktopProvider extends DefaultDesktopProvider {

  public static final Logger LOG = Logger.getLogger("landelia.util.desktop.MacDesktopProvider");


  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  public boolean canInstall() {
    return false;
  }

  @Override
  public String osFamily() {
    return "mac";
  }

  @Override
  public String getIconExtension() {
    return "icns";
  }

  @Override
  public boolean isOsVersionSupported(String version) {
    return false;
  }

  /**
   * Return a data path for the current user.
   */
  public String getApplicationDataPath(String name) {
    String userHome = System.getProperty("user.home");
    // Spaces are removed and a dot is prefixed, so "My App" maps to <home>/.MyApp, which is not
    // created here.
    String applicationName = name.replace(" ", "");
    File appDataFolder = new File(userHome, "." + applicationName);
    return appDataFolder.getPath();
  }

  @Override
  public String getDesktopPath() {
    String userHome = System.getProperty("user.home");
    File desktopFolder = new File(userHome, "Desktop");
    if (desktopFolder.isDirectory()) {
      // Returns null when home has no Desktop directory.
      return desktopFolder.getPath();
    }
    return null;
  }

}
