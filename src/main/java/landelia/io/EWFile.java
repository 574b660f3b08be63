package landelia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a file for the purposes of the Encryption Wizard
 * product. This allows files to be linked to their canonical file paths and
 * tracks whether a file is encrypted (has the WZD file header).
 */
public class EWFile implements Comparable<EWFile> {

  private static final Logger LOGGER = Logger.getLogger(EWFile.class.getName());

  /**
   * {@link #file <b>file</b>} is the canonical form of the file.
   */
  private File file = null;

  /**
   * Stays null when the given base directory is not a directory or cannot be made canonical.
   */
  private File basedir = null;

  /**
   * {@link #encrypted <b>encrypted</b>} True if the file is encrypted, meaning
   * that it has the WZD file header.
   */
  private boolean encrypted = false;

  /**
   * Constructor for an EWFile, which allows the base directory to be set based
   * on the parent directory of the <code>file</code>.
   * 
   * @param file Is a <code>File</code> that should point to an existing
   * directory or file.
   */
  public EWFile(File file) {
    init(file, null, false);
  }

  /**
   * Constructor for an EWFile, which allows the base directory to be set based
   * on the parent directory of the <code>file</code>.
   * 
   * @param file Is a <code>File</code> that should point to an existing
   * directory or file.
   */
  public EWFile(String file) {
    init(new File(file), null, false);
  }

  /**
   * Constructor for an EWFile, which allows for setting a base directory that
   * is different from the parent directory of the <code>file</code>. If the
   * <code>basedir</code> is <code>null</code> the base directory is set using
   * the parent directory of the <code>file</code> argument value; if it does
   * not correspond to an existing directory the base directory is left unset.
   * 
   * @param file is a <code>File</code> that should point to an existing
   * directory or file.
   * @param basedir is a <code>File</code> that points to an existing directory.
   */
  public EWFile(File file, File basedir) {
    init(file, basedir, true);
  }

  /**
   * Constructor for an EWFile, which allows for setting a base directory that
   * is different from the parent directory of the <code>file</code>. If the
   * <code>basedir</code> does not correspond to an existing directory the base
   * directory is left unset.
   * 
   * @param file is a <code>String</code> that should point to an existing
   * directory or file.
   * @param basedir is a <code>String</code> that points to an existing
   * directory.
   */
  public EWFile(String file, String basedir) {
    init(new File(file), new File(basedir), true);
  }

  /**
   * Initializes the <code>EWFile</code>.
   * 
   * @param aFile is the <code>File</code> that was set for this
   * <code>EWFile</code>
   * @param aBaseDir is the <code>File</code> that is being used for the base
   * directory for this <code>EWFile</code>, or <code>null</code> to use the
   * parent directory of <code>aFile</code>
   * @param setBaseDirectory is a <code>boolean</code> that is not used.
   */
  private void init(File aFile, File aBaseDir, boolean setBaseDirectory) {
    try {
      // When canonicalization fails, file stays null and the object is left half built, so later
      // getters and compareTo can fail.
      file = aFile.getCanonicalFile();
    } catch (IOException e) {
      LOGGER.severe("File '" + aFile.getPath() + "' could not be checked"
              + " for an canonical path:  " + e.getMessage());
      return;
    }

    if (aBaseDir == null) {
      // Can still be null for a root path, which has no parent.
      basedir = file.getParentFile();
    } else {
      try {
        aBaseDir = aBaseDir.getCanonicalFile();
        if (aBaseDir.isDirectory()) {
          basedir = aBaseDir;
        }
      } catch (IOException e) {
        LOGGER.severe("File '" + aBaseDir.getPath() + "' could not be checked"
                + " for an canonical path:  " + e.getMessage());
        return;
      }
    }

    // A missing file is never checked for encryption and is reported as not encrypted.
    if (!file.exists()) {
      return;
    }
    checkForWzdFile();

    // basedir may be null, so it is formatted by %s itself rather than through getPath().
    if (LOGGER.isLoggable(Level.FINER)) {
      String msg =
              String.format("EW File [%c%c] %s [base %s]",
                      (file.isDirectory() ? 'd' : '-'), (encrypted ? 'e' : '-'),
                      file.getPath(), basedir);
      LOGGER.finer(msg);
    }
  }

  /**
   * Determines if the specified file should be flagged as being encrypted or
   * not based on the internal header of the file. This does not pass anything
   * in, it relies on the file having already being set since this is called
   * from within the constructor.
   */
  private void checkForWzdFile() {
    // Directories are never marked encrypted.
    if (!file.isFile()) {
      return;
    }

    WzdInputStream wzis = null;
    try {
      // Creating the stream is taken as the test: construction is expected to read and check the
      // header and throw IOException when it does not match.
      wzis = new WzdInputStream(new FileInputStream(file));
      encrypted = true;
    } catch (FileNotFoundException e) {
      LOGGER.warning("Unable to access " + file + ".  " + e.getMessage());
    } catch (IOException e) {
      // FileNotFoundException is also an IOException, so it is caught by the branch above and
      // logged instead of landing here.
      encrypted = false;
    } finally {
      try {
        if (wzis != null) {
          wzis.close();
        }
      } catch (IOException e) {
        LOGGER.warning(this.toString() + " Error closing (!) the file:  "
                + e.getMessage());
      }
    }
  }

  /**
   * Getter for the canonical <code>File</code> of this file.
   * 
   * @return Returns the file.
   */
  public File getFile() {
    return file;
  }

  /**
   * Getter for the base directory that was set for the current file.
   * 
   * @return Returns the baseDirectory.
   */
  public File getBaseDirectory() {
    return basedir;
  }

  /**
   * Return the encrypted.
   * 
   * @return Returns the encrypted.
   */
  public boolean isEncrypted() {
    return encrypted;
  }

  /**
   * Implements the compareTo to allow sorting.
   * 
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(EWFile o) {
    // Sorts by canonical path; it does not look at the base directory or the encrypted flag.
    return file.compareTo(o.file);
  }

  /**
   * Determines if this EWFile is the same as another EWFile based on the
   * argument.
   * 
   * @param file Is the other EWFile to be compared with this EWFile.
   * @return Returns <code>true</code> if the primary {@link #file <b>file</b>}
   * in both files is equal.
   */
  public boolean equals(EWFile file) {
    // An overload, not an override of Object.equals, so hash-based collections do not use it.
    return this.file.equals(file.file);
  }

  /**
   * Gets a string representation of this object.
   * 
   * @return a <code>String</code> representation of this object.
   */
  @Override
  public String toString() {
    return file.toString();
  }
}
