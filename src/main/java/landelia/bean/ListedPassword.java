package landelia.bean;

import java.util.Arrays;

/**
 * Holds a password being used to encrypt or decrypt one or more files for
 * display in the password list.
 */
public class ListedPassword {

  /**
   * {@link #passphrase <b>passphrase</b>} is the passphrase being used.
   */
  private char[] passphrase = null;

  /**
   * Constructor for this class that takes, and makes a copy of, the passphrase
   * as an argument.
   * 
   * @param value <code>char[]</code>
   * @see {@link #passphrase <b>passphrase</b>}
   */
  public ListedPassword(char[] value) {
    // Copying means later changes to the caller's array do not reach this object; a null value
    // throws NullPointerException.
    passphrase = Arrays.copyOf(value, value.length);
  }

  /**
   * Gets a text representation of the stored value.
   * 
   * @return a <code>String</code> containing the text representation of the
   * value.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows at most the first and last characters, for example "secret" gives "Passphrase(s***t)";
    // a one-character phrase shows only that character.
    StringBuffer buf = new StringBuffer();
    buf.append("Passphrase(");
    if (passphrase.length > 0)
      buf.append(passphrase[0]);
    buf.append("***");
    if (passphrase.length > 1)
      buf.append(passphrase[passphrase.length - 1]);
    buf.append(")");
    return buf.toString();
  }

  /**
   * Retrieves the value being used.
   * 
   * @return <code>char[]</code>
   */
  public char[] getPassphrase() {
    // Returns the internal array itself, so a caller that clears it clears the stored passphrase.
    return passphrase;
  }

}
