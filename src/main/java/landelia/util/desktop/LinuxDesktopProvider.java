/*
 * Linux provider that reports itself available but unable to install. Associations stay
 * unsupported, inherited from the default provider. It uses PNG icons and accepts any OS version.
 * Per-user data and desktop paths sit under the home directory.
 */
package landelia.util.desktop;

import java.io.File;
import java.util.logging.Logger;

public class LinuxDesktopProvider extends DefaultDesktopProvider {

  public static final Logger LOG = Logger.getLogger("landelia.util.desktop.LinuxDesktopProvider");

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean canInstall() {
    return false;
  }

  @Override
  public String osFamily() {
    return "linux";
  }

  @Override
  public String getIconExtension() {
    return "png";
  }

  @Override
  public boolean isOsVersionSupported(String version) {
    return true;
  }

  /**
   * Return a data path for the current user.
   */
  public String getApplicationDataPath(String name) {
    String userHome = System.getProperty("user.home");
    // Spaces are removed and a dot is prefixed, so "My App" maps to <home>/.MyApp. The folder is
    // only named here, not created.
    String applicationName = name.replace(" ", "");
    File appDataFolder = new File(userHome, "." + applicationName);
    return appDataFolder.getPath();
  }

  @Override
  public String getDesktopPath() {
    String userHome = System.getProperty("user.home");
    File desktopFolder = new File(userHome, "Desktop");
    // Returns null when home has no Desktop directory.
    if (desktopFolder.isDirectory()) {
      return desktopFolder.getPath();
    }
    return null;
  }

}
