/*
 * Fallback provider for operating systems that are not recognised. It reports itself unavailable,
 * unable to install and not association-capable. The association, icon and path methods throw
 * UnsupportedOperationException. The Linux and Mac providers extend it and override only some of
 * these methods.
 */
package landelia.util.desktop;

public class DefaultDesktopProvider extends DesktopProvider {

  public DefaultDesktopProvider() {
  }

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
    // Returns null instead of a family name, so callers that compare osFamily() must allow for
    // null.
    return null;
  }

  @Override
  public void breakAssociation(FileType fileType) throws DesktopException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void makeAssociation(FileType fileType, String iconPath,
                              Command[] commands) throws DesktopException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAssociationCapable() {
    return false;
  }

  @Override
  public boolean associationExists(FileType fileType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getIconExtension() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isOsVersionSupported(String version) {
    return false;
  }

  @Override
  public String getApplicationDataPath(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDesktopPath() {
    throw new UnsupportedOperationException();
  }
}
