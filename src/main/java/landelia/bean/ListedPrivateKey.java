package landelia.bean;

import java.security.KeyPair;

/**
 * Holds a key being used to encrypt or decrypt one or more files for display in
 * the key list.
 */
public class ListedPrivateKey {

  private KeyPair keyPair = null;

  private String alias = null;

  /**
   * Constructor for this class that takes a key and the alias.
   * 
   * @param key <code>KeyPair</code>
   * @param alias <code>String</code>
   * @see {@link #keyPair <b>keyPair<b>}, {@link #alias <b>alias<b>}
   */
  public ListedPrivateKey(KeyPair key, String alias) {
    // Key and alias are stored as given; either may be null, and toString then prints "Private
    // Key(null)".
    this.keyPair = key;
    this.alias = alias;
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
    // Only the alias appears, so no key material reaches the list display.
    return "Private Key(" + alias + ")";
  }

  /**
   * Retrieves the key value being used.
   * 
   * @return <code>KeyPair</code>
   */
  public KeyPair getKeyPair() {
    return keyPair;
  }

  /**
   * Retrieves the alias being applied to this ListedKey value.
   * 
   * @return <code>String</code>
   */
  public String getAlias() {
    return alias;
  }
}
