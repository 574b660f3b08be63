package landelia.bean;

import landelia.util.Pkcs11EWProvider;

/**
 * One certificate alias on the token of one PKCS#11 provider, for display in the card lists.
 */
public class SmartCardAlias {

  private final String alias;

  private final Pkcs11EWProvider provider;

  /**
   * Pairs the alias with the provider whose token holds it. Neither value is checked for null.
   */
  public SmartCardAlias(String alias, Pkcs11EWProvider provider) {
    this.alias = alias;
    this.provider = provider;
  }

  public String getAlias() {
    return alias;
  }

  public Pkcs11EWProvider getProvider() {
    return provider;
  }

  /**
   * The lists show the alias as it is.
   */
  @Override
  public String toString() {
    return alias;
  }
}
