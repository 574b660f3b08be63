package landelia.bean;

import java.security.cert.Certificate;

/**
 * Holds a key being used to encrypt or decrypt one or more files for display in
 * the key list.
 */
public class ListedPublicKey {

  /**
   * Certificate, alias and provider are stored as given without checks; the provider is the only
   * field that can change after construction.
   */
  private Certificate cert = null;

  private String alias = null;

  private String providerName = null;

  /**
   * Constructor for this class that takes a certificate, the alias and the
   * provider name.
   * 
   * @param key <code>Certificate</code>
   * @param alias <code>String</code>
   * @param providerName <code>String</code>
   * @see {@link #cert <b>cert<b>}, {@link #alias <b>alias<b>}
   */
  public ListedPublicKey(Certificate key, String alias, String providerName) {
    this.cert = key;
    this.alias = alias;
    this.providerName = providerName;
  }

  /**
   * Gets a text representation of the stored value.
   * 
   * @return a <code>String</code> containing the text representation of the
   * key.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Only the alias is shown; two entries with the same alias look identical in the list.
    return "Public Key(" + alias + ")";
  }

  /**
   * Retrieves the certificate being used.
   * 
   * @return <code>Certificate</code>
   */
  public Certificate getCertificate() {
    return cert;
  }

  /**
   * Retrieves the alias being applied to this ListedKey value.
   * 
   * @return <code>String</code>
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Retrieves the provider being used with this key.
   * 
   * @return <code>String</code>
   */
  public String getProviderName() {
    return providerName;
  }

  /**
   * Sets the provider being used with this key/list entry.
   * 
   * @param providerName is a <code>String</code> containing the provider
   */
  public void setProviderName(String providerName) {
    // Replaces the provider name used with this certificate; null is accepted.
    this.providerName = providerName;
  }
}
