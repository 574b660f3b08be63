/*
 * Abstract view of per-OS desktop integration: file associations, icon format, the user data
 * folder and the desktop folder. getInstance reads the running OS family from system properties
 * and builds the matching subclass. Any other family gets a default provider, which throws from
 * most operations, so callers check isAvailable and isAssociationCapable first.
 */
package landelia.util.desktop;

public abstract class DesktopProvider {

  public static DesktopProvider getInstance() {
    DesktopProvider provider = null;
    String osFamily = getRuntimeOsFamily();

    // Choose the implementation by the runtime OS family
    if ("windows".equals(osFamily)) {
      provider = new WindowsDesktopProvider();
    } else if ("linux".equals(osFamily)) {
      provider = new LinuxDesktopProvider();
    } else if ("mac".equals(osFamily)) {
      provider = new MacDesktopProvider();
    } else {
      provider = new DefaultDesktopProvider();
    }
    return provider;
  }

  protected static String getRuntimeOsFamily() {
    // Takes the first whitespace-separated word of os.name in lower case. For example, "Windows
    // 10" gives "windows" and "Mac OS X" gives "mac", the values getInstance compares against.
    String osFamily = System.getProperty("os.name").toLowerCase().split("\\s+")[0];
    return osFamily;
  }

  protected static String getRuntimeOsVersion() {
    String osVersion = System.getProperty("os.version").toLowerCase();
    return osVersion;
  }

  public abstract boolean isAvailable();

  public abstract boolean canInstall();

  public abstract String osFamily();

  public abstract boolean isOsVersionSupported(String version);

  public abstract void makeAssociation(FileType fileType, String iconPath,
                                       Command[] commands) throws DesktopException;

  public abstract void breakAssociation(FileType fileType) throws DesktopException;

  public abstract boolean associationExists(FileType fileType);

  public abstract boolean isAssociationCapable();

  public abstract String getIconExtension();

  /**
   * Return a data path for the current user.
   */
  public abstract String getApplicationDataPath(String applicationName);

  public abstract String getDesktopPath();
}
