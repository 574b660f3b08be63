package landelia.bean;

import landelia.io.jaxb.SmartCardLibrary;

/**
 * One usable PKCS#11 library entry of the smart card configuration.
 */
public class SmartCardConfig {

  private final SmartCardLibrary library;

  /**
   * The name and path are read from the library entry on every call, not copied here.
   */
  public SmartCardConfig(SmartCardLibrary library) {
    this.library = library;
  }

  public String getName() {
    return library.getName();
  }

  public String getLibraryPath() {
    return library.getPath();
  }

  /**
   * The configuration carries no slot, so this is always negative: the slots are probed.
   */
  public int getSlot() {
    return -1;
  }
}
