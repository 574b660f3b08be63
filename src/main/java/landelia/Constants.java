package landelia;

import landelia.util.JarUtils;
import landelia.util.desktop.FileType;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Constants {

  /**
   * <b>VERSION</b> holds the product release value.
   */
  public final static String VERSION;

  /**
   * <b>IMPLEMENTATION</b> holds the product name.
   */
  public final static String IMPLEMENTATION;

  /**
   * {@link #CONFIG_TAG <b>CONFIG_TAG</b>} is the key for the configuration to
   * use, read from the "Short-Name" manifest attribute.
   */
  public final static String CONFIG_TAG;

  /**
   * {@link #EXTENSION_SINGLE <b>EXTENSION_SINGLE</b>} is the extension of
   * single encrypted files.
   */
  public static final String EXTENSION_SINGLE = ".wzd";

  /**
   * {@link #EXTENSION_ARCHIVE <b>EXTENSION_ARCHIVE</b>} is the extension of
   * encrypted archive files.
   */
  public static final String EXTENSION_ARCHIVE = ".wza";

  /**
   * {@link #EXTENSION_KEYCHAIN <b>EXTENSION_KEYCHAIN</b>} is the extension of
   * encrypted keychain files.
   */
  public static final String EXTENSION_KEYCHAIN = ".wzk";

  /**
   * {@link #FILETYPE_SINGLE <b>FILETYPE_SINGLE</b>} holds the metadata for
   * using the Encryption Wizard single encrypted file extension and mime type.
   */
  public final static FileType FILETYPE_SINGLE = new FileType(EXTENSION_SINGLE,
          "application/wizard" + EXTENSION_SINGLE, "SPI Encryption Wizard File",
          "EncryptionWizard");

  /**
   * {@link #FILETYPE_ARCHIVE <b>FILETYPE_ARCHIVE</b>} holds the metadata for
   * using the Encryption Wizard encrypted archive file extension and mime type.
   */
  public final static FileType FILETYPE_ARCHIVE = new FileType(
          EXTENSION_ARCHIVE, "application/wizard" + EXTENSION_ARCHIVE,
          "SPI Encryption Wizard Archive", "EncryptionWizard");

  /**
   * {@link #FILETYPE_KEYCHAIN <b>FILETYPE_KEYCHAIN</b>} holds the metadata for
   * using the Encryption Wizard encrypted keychain file extension and mime
   * type.
   */
  public final static FileType FILETYPE_KEYCHAIN = new FileType(
          EXTENSION_KEYCHAIN, "application/wizard" + EXTENSION_KEYCHAIN,
          "SPI Encryption Wizard Keychain", "EncryptionWizard");

  /**
   * {@link #RESOURCE_NAME <b>RESOURCE_NAME</b>} holds the properties name,
   * "EncryptionWizard".
   */
  public final static String RESOURCE_NAME = "EncryptionWizard";

  /**
   * {@link #_isDebug <b>_isDebug</b>} is the value returned by
   * {@link #isDebug()}.
   */
  private final static boolean _isDebug = false;

  static {
    // The package can be null when the class is loaded without package metadata; the manifest
    // attributes are read only when a JAR is present.
    Package pkg = Constants.class.getPackage();
    String value = pkg.getImplementationVersion();
    // Falls back to a placeholder when the manifest has no Implementation-Version entry, so
    // VERSION is never null.
    VERSION = (value != null ? value : "<UNKNOWN VERSION>");

    value = pkg.getImplementationTitle();
    IMPLEMENTATION = (value != null ? value : "<UNKNOWN IMPLEMENTATION>");

    // A failure to open the JAR aborts class initialization, so every later use of Constants fails
    // with NoClassDefFoundError.
    Attributes atts = null;
    try {
      Manifest manifest = JarUtils.getJarFile(Constants.class).getManifest();
      atts = (manifest != null ? manifest.getMainAttributes() : null);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
    // When the manifest exists but lacks "Short-Name", CONFIG_TAG is null rather than "default";
    // "default" applies only when the JAR has no manifest.
    CONFIG_TAG = (atts != null ? atts.getValue("Short-Name") : "default");
  }

  /**
   * Returns true if debug output should occur.
   * 
   * @return a <code>boolean</code> value determining if debug statements should
   * occur.
   */
  public final static boolean isDebug() {
    // Always false here, so debug output is switched off for every caller.
    return _isDebug;
  }

}
