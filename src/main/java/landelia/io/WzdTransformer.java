package landelia.io;

import landelia.util.CryptoJManager;
import landelia.util.CryptoUtils;
import landelia.util.FileUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * This is the primary class used for all transformations on files and streams. It will encrypt
 * files or streams and decrypt files or streams. It can also archive a selection of files into a
 * single encrypted file and extract files from these encrypted archives.
 *
 */
public class WzdTransformer {

    /**
     * Settings persist between calls, so one instance can run several actions in a row. The
     * synchronized actions exclude each other, but the setters are not synchronized.
     */
    private EWFile[] beginFiles = null;

    private File destinationFile = null;

    private String defaultExtension = null; // e.g., ".wzd"

    private PublicKey[] encryptKeys = null;

    private char[][] passphrases = null;

    private KeyPair decryptKeyPair = null;

    private boolean delete = false;

    private boolean compress = false;

    private WzdCallbackHandler handler = null;

    private boolean secureErase = false;

    private WzdMeta fileMetadata = null;

    private WzdTransformer.OverwriteOption overwriteAction = null;

    private PropertyChangeSupport propertyMgr = null;

    /**
     * failed starts true in each action and turns false on the first file that succeeds or is
     * skipped. It therefore reports that nothing succeeded, not that something failed.
     */
    private boolean failed = true;

    private SecureEraser eraser = null;

    /**
     * This is the current file's length over the total input size. Its product with
     * currentProcessProportion scales all progress events.
     */
    private double currentFileProportion = 0.0;

    /**
     * This is the part of the current file's slot spent on the running step: 1.0 for a copy alone,
     * or 0.5 each for copy and secure erase.
     */
    private double currentProcessProportion = 0.0;

    /**
     * This is the running fraction of the job sent in percent_complete events. The file actions
     * reset it to 0.0, but the stream factories do not.
     */
    private double percentComplete = 0.0;

    private String jcaProvider = null;

    private String jceProvider = null;

    private String pkiProvider = null;

    /**
     * Messages pile up across calls and are never cleared in this class. The getters hand out
     * these same lists.
     */
    private ArrayList<String> warnings = new ArrayList<String>();

    private ArrayList<String> errors = new ArrayList<String>();

    /**
     * ALWAYS and NEVER are sticky and stop further questions. YES and NO answer one clash only, so
     * the handler is asked again at the next one.
     */
    public enum OverwriteOption {NEVER, NO, YES, ALWAYS};

    public static final Logger LOG =
        Logger.getLogger("landelia.io.WzdTransformer");

    /**
     * Create a new <code>WzdTransformer</code> that is setup to encrypt an array of
     * <code>EWFile</code>s to a single encrypted archive.
     *
     * @param beginFiles the <code>EWFile</code>s that will be encrypted.
     * @param destinationFile the location and name that will be used for the resulting archive. If
     * the destination is not a file, but a directory, <code>beginFile</code>s with the
     * defaultExtension appended will be placed there.
     * @param fileMetadata descritive metadata that will be encrypted and stored in the archive.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param encryptKeys the public keys that will be used to encrypt the archive. A key from a
     * user may be used, or a session key.
     * @param compress the flag indicating whether the file will be compressed before being
     * encrypted.
     * @param overwriteAction the action to be taken if the destination file already exists.
     */
    public WzdTransformer(EWFile[] beginFiles, File destinationFile, WzdMeta fileMetadata, 
            char[][] passphrases, PublicKey[] encryptKeys, boolean compress, 
            OverwriteOption overwriteAction) {

        // This is the archive setup. delete and secureErase stay off because archiveFiles never
        // removes its sources.
        this.init(beginFiles, destinationFile, fileMetadata, passphrases, encryptKeys, null, 
                compress, false, false, overwriteAction);
    }


    /**
     * Create a new <code>WzdTransformer</code> that is setup to encrypt <code>EWFile</code>s to
     * encrypted files.
     *
     * @param beginFiles the <code>EWFile</code>s that will be encrypted.
     * @param destinationFile the location that will be used for the destination of the encrypted
     * copies. If the destination is not a file, but a directory, <code>beginFile</code>s with the
     * defaultExtension appended will be placed there.
     * @param fileMetadata descritive metadata that will be encrypted and stored in the archive.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param encryptKeys the public keys that will be used to encrypt the archive. A key from a
     * user may be used, or a session key.
     * @param delete the flag indicating whether the original files should be deleted after the copy
     * is made.
     * @param secureErase the flag indicating whether the original files should be securely erased
     * or simply deleted.
     * @param overwriteAction the action to be taken if the destination file already exists.
     */
    public WzdTransformer(EWFile[] beginFiles, File destinationFile, WzdMeta fileMetadata,
            char[][] passphrases, PublicKey[] encryptKeys, boolean delete, boolean secureErase,
            WzdTransformer.OverwriteOption overwriteAction) {

        this.init(beginFiles, destinationFile, fileMetadata, passphrases, encryptKeys, null, false,
                delete, secureErase, overwriteAction);
    }


    /**
     * Create a new <code>WzdTransformer</code> that is setup to encrypt <code>EWFile</code>s to
     * encrypted files.
     *
     * @param beginFiles the <code>EWFile</code>s that will be encrypted.
     * @param fileMetadata descritive metadata that will be encrypted and stored in the archive.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param encryptKeys the public keys that will be used to encrypt the archive. A key from a
     * user may be used, or a session key.
     * @param delete the flag indicating whether the original files should be deleted after the copy
     * is made.
     * @param secureErase the flag indicating whether the original files should be securely erased
     * or simply deleted.
     * @param overwriteAction the action to be taken if the destination file already exists.
     */
    public WzdTransformer(EWFile[] beginFiles, WzdMeta fileMetadata,
            char[][] passphrases, PublicKey[] encryptKeys, boolean delete, boolean secureErase,
            WzdTransformer.OverwriteOption overwriteAction) {

        this.init(beginFiles, null, fileMetadata, passphrases, encryptKeys, null, false,
                delete, secureErase, overwriteAction);
    }


    /**
     * Create a new <code>WzdTransformer</code> that is setup to encrypt the bytes written to a
     * stream.
     *
     * @param destinationFile the file the encrypted stream will be written to.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param encryptKeys the public keys that will be used to encrypt the archive. A key from a
     * user may be used, or a session key.
     * @param compress the flag indicating whether the file will be compressed before being
     * encrypted.
     */
    public WzdTransformer(File destinationFile, char[][] passphrases,
            PublicKey[] encryptKeys, boolean compress) {

        // NEVER is passed, but createOutputStream does not consult the overwrite option.
        this.init(null, destinationFile, null, passphrases, encryptKeys, null, compress, false, 
                false, WzdTransformer.OverwriteOption.NEVER);
    }


    /**
     * Create a new <code>WzdTransformer</code> that is setup to decrypt <code>EWFile</code>s to
     * decrypted files or archives back to a filesytem.
     *
     * @param beginFiles the <code>EWFile</code>s that will be decrypted.
     * @param destinationFile the location that will be used for the destination of the decrypted
     * files. If the destination is not a file, but a directory, <code>beginFile</code>s with
     * defaultExtensions stripped will be placed there.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param decryptKeyPair the key pair from the user's keystore or the session key. This is used
     * if there is no file-specific password option.
     * @param delete the flag indicating whether the original files should be deleted after the copy
     * is made.
     * @param secureErase the flag indicating whether the original files should be securely erased
     * or simply deleted.
     * @param overwriteAction the action to be taken if the destination file already exists.
     */
    public WzdTransformer(EWFile[] beginFiles, File destinationFile, char[][] passphrases, 
                        KeyPair decryptKeyPair, boolean delete, boolean secureErase,
                        WzdTransformer.OverwriteOption overwriteAction) {

        this.init(beginFiles, destinationFile, null, passphrases, null, decryptKeyPair, false, 
                delete, secureErase, overwriteAction);
    }


    /**
     * Create a new <code>WzdTransformer</code> that is setup to decrypt <code>EWFile</code>s to
     * decrypted files or archives back to a filesytem.
     *
     * @param beginFiles the <code>EWFile</code>s that will be decrypted.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param decryptKeyPair the key pair from the user's keystore or the session key. This is used
     * if there is no file-specific password option.
     * @param delete the flag indicating whether the original files should be deleted after the copy
     * is made.
     * @param secureErase the flag indicating whether the original files should be securely erased
     * or simply deleted.
     * @param overwriteAction the action to be taken if the destination file already exists.
     */
    public WzdTransformer(EWFile[] beginFiles, char[][] passphrases,
                        KeyPair decryptKeyPair, boolean delete, boolean secureErase,
                        WzdTransformer.OverwriteOption overwriteAction) {

        this.init(beginFiles, null, null, passphrases, null, decryptKeyPair, false, 
                delete, secureErase, overwriteAction);
    }


    /**
     * Create a new <code>WzdTransformer</code> that is setup to retrieve a
     * <code>WzdInputStream</code>.
     *
     * @param beginFiles the <code>EWFile</code>s that will be decrypted.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param decryptKeyPair the key pair from the user's keystore or the session key. This is used
     * if there is no file-specific password option.
     */
    public WzdTransformer(EWFile[] beginFiles, char[][] passphrases, KeyPair decryptKeyPair) {

        this.init(beginFiles, null, null, passphrases, null, decryptKeyPair, false, 
                false, false, WzdTransformer.OverwriteOption.NEVER);
    }


    /** 
     * Creates a <code>WzdTransformer</code> with the given arguments. Many are nullable depending
     * on the constructor that was used for the <code>WzdTransformer</code>.
     * 
     * @param beginFiles the <code>EWFile</code>s that will be transformed.
     * @param destinationFile the location that will be used for the destination of the
     * transformed files.
     * @param fileMetadata descritive metadata that will be encrypted and stored in the archive.
     * @param passphrases the array of passphrases that will provide access to the archive. Keys and
     * passphrases for different sessions may be encrypted at the same time.
     * @param encryptKeys the public keys that will be used to encrypt the archive. A key from a
     * user may be used, or a session key.
     * @param decryptKeyPair the key pair from the user's keystore or the session key. This is used
     * if there is no file-specific password option.
     * @param compress the flag indicating whether the file will be compressed before being
     * encrypted.
     * @param delete the flag indicating whether the original files should be deleted after the copy
     * is made.
     * @param secureErase the flag indicating whether the original files should be securely erased
     * or simply deleted.
     * @param overwriteAction the action to be taken if the destination file already exists.
     */
    private void init(EWFile[] beginFiles, File destinationFile, WzdMeta fileMetadata, char[][] passphrases, 
                      PublicKey[] encryptKeys, KeyPair decryptKeyPair, boolean compress, boolean delete,
                      boolean secureErase, WzdTransformer.OverwriteOption overwriteAction) {
        this.beginFiles = beginFiles;
        this.destinationFile = destinationFile;
        this.fileMetadata = fileMetadata;
        this.passphrases = passphrases;
        this.encryptKeys = encryptKeys;
        this.decryptKeyPair = decryptKeyPair;
        this.compress = compress;
        this.delete = delete;
        this.secureErase = secureErase;
        this.overwriteAction = overwriteAction;

        this.propertyMgr = new PropertyChangeSupport(this);

        // When the alternate library is loaded, one provider serves both cipher lookups and random
        // or digest lookups. Otherwise the platform's SunJCE handles ciphers and SUN handles
        // random and digest. The setters can replace these names later, and createSecureErase
        // chooses its generator by jcaProvider's name.
        if (CryptoJManager.isLoaded) {
            jceProvider = "JsafeJCE";
            jcaProvider = "JsafeJCE";
        } else {
            jceProvider = "SunJCE";
            jcaProvider = "SUN";
        }

        // The PKI provider name is fixed regardless of the branch above.
        pkiProvider = "SunPKCS11-ActivCard";
    }


    /**
     * Encrypts each of the <code>EWFile</code>s to its own encrypted file. The results will be
     * identically named files with the default extension ('.wzd' unless an alternate is supplied)
     * appended, written next to the source or into the destination. The source files are deleted
     * after they have been encrypted if this option has been selected.
     */
    public synchronized void encryptFilesToFiles() {

        percentComplete = 0.0;
        // Cleared only when a file is encrypted or skipped.
        failed = true;

        if (beginFiles == null || beginFiles.length == 0) {
            String msg = "No files provided for encryption.";
            LOG.warning(msg);
            errors.add(msg);
            return;
        }

        long totalSize = FileUtils.totalSize(beginFiles);

        if (!containsKey()) {
            String msg = "Unable to encrypt. No keys or passphrases supplied.";
            LOG.warning(msg);
            errors.add(msg);
            return;
        }

        // The extension set here stays on the instance for later calls, including decryption.
        if (defaultExtension == null) {
            defaultExtension = ".wzd";
        }

        propertyMgr.firePropertyChange("running", false, true);

        byte[] buff = new byte[8192]; // working buffer

        File destFile = null;
        FileOutputStream fstream = null;
        WzdOutputStream wzdStream = null;

        for (EWFile ewfile : beginFiles) {

            // destFile doubles as a status flag. It stays set until the copy succeeds, and the
            // finally block deletes whatever it still points to.
            destFile = null;

            File ofile = ewfile.getFile();
            // This is the file's share of the whole job: 2 MB out of 8 MB total gives 0.25. A
            // total of zero gives 0/0, which in double arithmetic is NaN.
            currentFileProportion = (double) ofile.length() / (double) totalSize;

            // Cancellation is checked before each file. A file already under way is stopped inside
            // copyStream instead.
            if (handler != null && handler.isCancelled()) {
                break;
            }

            // Level 2 asks WzdOutputStream for default deflate compression. No other level is used
            // here.
            int compression = 0;
            if (compress) {
                compression = WzdConstants.COMPRESS_MED;
            }

            propertyMgr.firePropertyChange("file_processing", null, ofile);

            // check if destinationFile is a file, or a directory
            // if it is a directory, place the files there, with the defaultExtension appended
            if (destinationFile == null) {
                // Example: /a/b.txt becomes /a/b.txt.wzd beside the source.
                String ostring = ofile.getPath();
                ostring += defaultExtension;
                destFile = new File(ostring);
            } else if (destinationFile.exists() && !destinationFile.isFile()) {
                String filename = ofile.getName();
                StringBuilder dstring = new StringBuilder();
                dstring.append(destinationFile.getAbsolutePath());
                if (!dstring.toString().endsWith(File.separator)) {
                    dstring.append(File.separator);
                }
                dstring.append(filename);
                dstring.append(defaultExtension);
                destFile = new File(dstring.toString());
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs(); // create new sub-directory as necessary
                }
            } else {
                // A file destination is reused for every source in turn. With several sources,
                // each later one meets an existing file and goes through the overwrite rule below.
                destFile = destinationFile;
                if (null != destFile.getParentFile() && !destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs(); // create new sub-directory as necessary
                }
                // Writing onto the source would truncate it before it is read, so the output gets
                // '.wzd' appended. This suffix is fixed and ignores defaultExtension.
                if (destFile.equals(ofile)) {
                    StringBuilder fallbackDest = new StringBuilder(destinationFile.getAbsolutePath()).append(
                            ".wzd");
                    destFile = new File(fallbackDest.toString());
                }
            }

            boolean overwrite = false;

            try {
                // File.exists can throw SecurityException when a security manager denies access.
                // The file is then skipped instead of stopping the run.
                overwrite = destFile.exists();
            } catch (SecurityException se) {
                String msg = "Error checking for file existence: " + se.getMessage();
                LOG.warning(msg);
                propertyMgr.firePropertyChange("file_skipped", null, destFile);
                msg = "Error while checking if " + destFile + " exists. Destination "
                        + "may be protected with permissions.";
                errors.add(msg);
                continue;
            }

            // ALWAYS overwrites without asking. Any other option asks the handler if there is one,
            // except NEVER, which skips without asking. Without a handler, YES or a null option
            // overwrites, while NO or NEVER skips.
            if (overwrite && overwriteAction != OverwriteOption.ALWAYS) {
                if (overwriteAction != OverwriteOption.NEVER && handler != null) {
                    // The answer replaces overwriteAction for the rest of this run and for later
                    // runs on this instance. Returning ALWAYS or NEVER therefore stops all further
                    // questions.
                    overwriteAction = handler.confirmOverwrite(destFile);
                }

                if (OverwriteOption.NO == overwriteAction
                        || OverwriteOption.NEVER == overwriteAction) {
                    String msg = "File destination " + destFile + " exists."
                            + "\nFile was skipped.";
                    LOG.warning(msg);
                    warnings.add(msg);
                    // A skipped file counts as success for isFailed.
                    failed = false;
                    propertyMgr.firePropertyChange("file_skipped", null, ofile);
                    continue;
                }
            }

            fstream = null;
            LOG.fine("Using metadata " + fileMetadata);
            try {
                // FileOutputStream truncates an existing destination at once, so the overwrite
                // decision must come before this line.
                fstream = new FileOutputStream(destFile);
                wzdStream = new WzdOutputStream(fstream, fileMetadata, passphrases, encryptKeys,
                        compression, 128, jceProvider, jcaProvider, pkiProvider);
            } catch (FileNotFoundException e) {
                String msg = "Error accessing " + destFile + " for writing.";
                LOG.severe(msg + e.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, ofile);
                continue;
            } catch (WzdException e) {
                LOG.severe("Error opening file and writing headers. " + e.getMessage());
                errors.add(e.getMessage());
                try {
                    wzdStream.close();
                } catch (Exception e1) {
                }
                try {
                    fstream.close();
                } catch (Exception e1) {
                }
                try {
                    destFile.delete();
                    if (destFile.exists()) {
                        errors.add("Unable to delete partially encrypted file at " + destFile);
                    }
                } catch (Exception e1) {
                    String msg = "Error deleting partially encrypted file at " + destFile;
                    LOG.warning(msg + " " + e1.getMessage());
                    errors.add(msg);
                }
                propertyMgr.firePropertyChange("file_failed", null, ofile);
                continue;
            }

            LOG.fine("Opened new WzdOutputStream for " + destFile);

            FileInputStream fin = null;
            try {

                // The entry is named by the full source path. archiveFiles, by contrast, stores
                // paths relative to the base directory.
                wzdStream.newEntry(new WzdEntry(ofile.getPath(), ofile.length(), 0));
                long totalLength = 0L;

                // With secure erase, copying and wiping each take half of this file's progress
                // share, and eraseFile adds the other half.
                if (delete && secureErase) {
                    currentProcessProportion = 0.5;
                } else {
                    currentProcessProportion = 1.0;
                }

                fin = new FileInputStream(ofile);

                // A return of -1 means cancelled. The break leaves the loop, but the finally still
                // runs and deletes the partial output because destFile is still set.
                totalLength = copyStream(fin, wzdStream, buff, ofile.length(), 0);
                if (-1L == totalLength) {
                    break;
                }
                // Closing writes the entry check, the last cipher block and the MAC, so a failure
                // there must keep the source.
                wzdStream.close();

                LOG.info("Encrypted " + ofile);
                failed = false;
                propertyMgr.firePropertyChange("file_transformed", ofile, destFile);
                destFile = null; // make sure that the file is not marked as failed after input
                // closes

            } catch (FileNotFoundException e) {
                String msg = "Error accessing " + ofile + " for reading.";
                LOG.warning(msg + e.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destFile);
                continue;
            } catch (IOException e) {
                errors.add(e.getMessage());
                propertyMgr.firePropertyChange("file_failed", null, destFile);
                continue;
            } finally {
                // Both streams are closed before the source is erased, so the encrypted copy is
                // fully written before the plain text is removed.
                try {
                    fin.close();
                } catch (Exception e) {
                }
                try {
                    wzdStream.close();
                } catch (Exception e) {
                }

                // purge plain text version at original location, only once it was encrypted
                if (delete && null == destFile) {
                    try {
                        // eraseFile records its own failures in errors. This catch only sees
                        // unchecked exceptions such as SecurityException.
                        eraseFile(ofile);
                    } catch (Exception e) {
                        String msg = "Error while deleting original file " + ofile;
                        LOG.warning(msg + ": " + e.getMessage());
                        errors.add(msg);
                        propertyMgr.firePropertyChange("file_failed", null, ofile);
                    }
                }

                if (null != destFile) { // an error happened after the destination file was created
                    LOG.warning("Deleting incompletely encrypted file " + destFile);
                    propertyMgr.firePropertyChange("file_failed", null, destFile);
                    try {
                        destFile.delete();
                        destFile = null;
                    } catch (Exception e) {
                        String msg = "Error deleting incompletely encrypted file " + destFile;
                        LOG.warning(msg);
                        errors.add(msg);
                    }
                }
            }
        }

        propertyMgr.firePropertyChange("running", true, false);
    }


    /**
     * This method takes a set of <code>EWFile</code>s and writes them to a single encrypted
     * archive file. Each entry is named by the path of the file relative to the base directory of
     * its <code>EWFile</code>. If the archive could not be written completely, it is deleted.
     */
    public synchronized void archiveFiles() {

        percentComplete = 0.0;
        failed = true;

        if (beginFiles == null || beginFiles.length == 0) {
            String msg = "No files provided for encryption.";
            LOG.warning(msg);
            errors.add(msg);
            return;
        }

        if (destinationFile == null) {
            String msg = "No destination file provided for location of the archive.";
            LOG.warning(msg);
            errors.add(msg);
            return;
        }

        if (!containsKey()) {
            String msg = "Unable to encrypt archive. No keys or passphrases supplied.";
            LOG.warning(msg);
            errors.add(msg);
            return;
        }

        propertyMgr.firePropertyChange("running", false, true);

        // The overwrite check runs once for the single archive. A refusal aborts the whole run and
        // counts as failure, unlike the per-file skip in encryptFilesToFiles.
        if (destinationFile.exists() && overwriteAction != OverwriteOption.ALWAYS) {
            if (overwriteAction != OverwriteOption.NEVER && handler != null) {
                overwriteAction = handler.confirmOverwrite(destinationFile);
            }

            if (OverwriteOption.NO == overwriteAction
                    || OverwriteOption.NEVER == overwriteAction) {
                String msg = "File destination " + destinationFile + " exists.\n"
                    + "Process aborted.";
                LOG.severe(msg);
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destinationFile);
                return;
            }
        }

        int compression = 0;
        if (compress) {
            compression = WzdConstants.COMPRESS_MED;
        }

        byte[] buff = new byte[8192]; // working buffer

        FileOutputStream fos = null;

        WzdOutputStream output = null;
        try {
            // This truncates any existing archive, so it must follow the overwrite check.
            fos = new FileOutputStream(destinationFile);
            output = new WzdOutputStream(fos, fileMetadata, passphrases, encryptKeys, compression,
                 128, jceProvider, jcaProvider, pkiProvider);
        } catch (FileNotFoundException e) {
            String msg = "Unable to create archive file " + destinationFile;
            LOG.severe(msg + " " + e.getMessage());
            errors.add(msg);
            propertyMgr.firePropertyChange("file_failed", null, destinationFile);
            return;
        } catch (WzdException e) {
            LOG.severe("Error opening file and writing headers. " + e.getMessage());
            errors.add(e.getMessage());
            try {
                output.close();
            } catch (Exception e1) {
            }
            try {
                fos.close();
            } catch (Exception e1) {
            }
            try {
                destinationFile.delete();
                if (destinationFile.exists()) {
                    errors.add("Unable to delete partially encrypted file at " + destinationFile);
                }
            } catch (Exception e1) {
                String msg = "Error deleting partially encrypted file at " + destinationFile;
                LOG.warning(msg + " " + e1.getMessage());
                errors.add(msg);
            }
            propertyMgr.firePropertyChange("file_failed", null, destinationFile);
            return;
        }

        FileInputStream input = null;
        // destFileFilled is set only after a file is fully copied and reset at the start of the
        // next file. After the loop it is therefore true only when every file went in. Any failure
        // or cancellation breaks out with it false.
        boolean destFileFilled = false;
        for (EWFile efile : beginFiles) {

            File file = efile.getFile();
            destFileFilled = false;

            if (handler != null && handler.isCancelled()) {
                break;
            }

            propertyMgr.firePropertyChange("file_processing", null, file);

            String localName = null;
            // Example: base /home/u/docs and file /home/u/docs/a/b.txt give the entry name
            // /a/b.txt, with the leading separator kept.
            if (file.getAbsolutePath().startsWith(efile.getBaseDirectory().getAbsolutePath())) {
                localName =
                        file.getAbsolutePath().substring(efile.getBaseDirectory().getAbsolutePath().length());
            } else {
                // One bad file ends the whole archive, which is then deleted below.
                String msg = "File path does not include base directory.";
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destinationFile);
                break;
            }
            try {
                output.newEntry(new WzdEntry(localName, file.length(), 0));
            } catch (WzdException e) {
                errors.add(e.getMessage());
                propertyMgr.firePropertyChange("file_failed", null, destinationFile);
                break;
            }

            currentProcessProportion = 1.0;

            try {
                input = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                String msg = "Could not find the file " + file;
                LOG.severe(msg + " " + e.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destinationFile);
                break;
            }

            try {
                // Cancellation also ends the archive. Because destFileFilled is false, the archive
                // is deleted below.
                if (-1L == copyStream(input, output, buff, file.length(), 0L)) {
                    break;
                }
            } catch (IOException e) {
                String msg = "Error while writing " + file + " to the archive.";
                LOG.severe(msg + " " + e.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destinationFile);
                break;
            }

            LOG.info("added " + file);
            propertyMgr.firePropertyChange("file_processed", file, file);

            try {
                input.close();
            } catch (Exception e) {
            }

            destFileFilled = true; // this file was copied OK
        }

        if (destFileFilled) {
            // every file was written to the destination; only an error at close below still
            // marks the archive failed and deletes it
            failed = false;
        }

        // The archive stream is closed before the delete below, so the partial file is no longer
        // held open when it is removed.
        try {
            output.close();
        } catch (Exception e) {
            // An archive that could not be finished counts as failed and is deleted below.
            if (destFileFilled) {
                errors.add(e.getMessage());
            }
            destFileFilled = false;
            failed = true;
        }
        // This closes the input of the last file tried, which was not closed inside the loop if
        // its copy failed. Closing an already closed FileInputStream does nothing, and a null
        // input lands in the empty catch.
        try {
            input.close();
        } catch (Exception e) {
        }

        Arrays.fill(buff, (byte) 0); // remove any potentially revealing information from memory

        if (!destFileFilled) { // the archive was not completely written
            try {
                destinationFile.delete();
            } catch (SecurityException se) {
                String msg = "Unable to delete partially encrypted archive " + destinationFile;
                LOG.warning(msg + ": " + se.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destinationFile);
            }
        }

        propertyMgr.firePropertyChange("running", true, false);
    }


    /**
     * This method retrieves a WzdOutputStream to write to.
     *
     * @return a WzdOutputStream to write to.
     */
    public synchronized WzdOutputStream createOutputStream() {

        // The caller owns the returned stream and must close it. On failure, null is returned and
        // the reason is in getErrors. overwriteAction is not consulted, so an existing destination
        // is replaced.
        failed = true;
        WzdOutputStream output = null;

        if (destinationFile == null) {
            String msg = "No file specified to write to.";
            LOG.severe(msg);
            errors.add(msg);
            return null;
        }

        if (!containsKey()) {
            String msg = "Unable to create encryption stream. No keys or passphrases supplied.";
            LOG.warning(msg);
            errors.add(msg);
            return null;
        }

        int compression = 0;
        if (compress) {
            compression = WzdConstants.COMPRESS_MED;
        }

        FileOutputStream fos = null;
        LOG.fine("Using metadata " + fileMetadata);
        try {
            fos = new FileOutputStream(destinationFile);
            output = new WzdOutputStream(fos, fileMetadata, passphrases, encryptKeys, compression,
                    128, jceProvider, jcaProvider, pkiProvider);
        } catch (FileNotFoundException e) {
            String msg = "Unable to create archive file " + destinationFile;
            LOG.severe(msg + " " + e.getMessage());
            errors.add(msg);
            propertyMgr.firePropertyChange("file_failed", null, destinationFile);
            return null;
        } catch (WzdException e) {
            String msg = "Error opening encryption stream for " + destinationFile;
            LOG.severe(msg + ": " + e.getMessage());
            errors.add(msg);
            propertyMgr.firePropertyChange("file_failed", null, destinationFile);
            try {
                output.close();
            } catch (Exception e2) {
            }
            try {
                fos.close();
            } catch (Exception e2) {
            }
            try {
                destinationFile.delete();
            } catch (Exception e2) {
                LOG.warning("Error deleting partially encrypted file: " + e2);
                errors.add("Error deleting partially encrypted file: " + destinationFile);
            }
            return null;
        }

        LOG.fine("Opened new WzdOutputStream for " + destinationFile);
        failed = false;

        return output;
    }


    /**
     * Decrypts each of the <code>EWFile</code>s to a plain file, stripping the default extension
     * where present. Archives are skipped; use expandArchiveFileToDir for those. The encrypted
     * files are deleted after decryption if this option has been selected.
     */
    public synchronized void decryptFilesToFiles() {

        failed = true;
        percentComplete = 0.0;

        // Exactly one credential is allowed: a single non-empty passphrase or a key pair. A
        // one-element array holding null or an empty passphrase counts as no passphrase, so {null}
        // together with a key pair is accepted. Two or more passphrases are rejected even when a
        // key pair is also given.
        boolean usePassword = false;

        if (null != passphrases && passphrases.length > 0) {  // there is a password provided

            if (passphrases.length > 1) {
                String msg = "Multiple passphrases were found. Only one key can be specified at a time.";
                LOG.severe(msg);
                errors.add(msg);
                return;
            }

            if (1 == passphrases.length && null != passphrases[0] && passphrases[0].length > 0) {
                usePassword = true;
            }
        }

        if (null != decryptKeyPair) { // there is a public/private key provided
            if (usePassword) { // There is both a key and a password entered
                String msg = "A passphrase and key were entered. Only one key can be be specified at a time.";
                LOG.severe(msg);
                errors.add(msg);
                return;
            }
        } else { // no key was provided
            if (!usePassword) { // no password was provided either
                String msg = "No keys were entered. The files were not able to be decrypted.";
                LOG.severe(msg);
                errors.add(msg);
                return;
            }
        }

        long totalSize = FileUtils.totalSize(beginFiles);
        byte[] buff = new byte[8192]; // working buffer

        propertyMgr.firePropertyChange("running", false, true);

        WzdInputFile wzdFile = null;
        WzdInputStream wzdStream = null;
        FileOutputStream output = null;
        for (EWFile ewfile : beginFiles) {

            File file = ewfile.getFile();

            if (handler != null && handler.isCancelled()) {
                break;
            }

            currentFileProportion = (double) file.length() / (double) totalSize;
            propertyMgr.firePropertyChange("file_processing", null, file);

            File destFile = null;

            // The default is also set here because this method may run before any encrypt call
            // has set it. The value stays on the instance for later calls.
            if (defaultExtension == null) {
                defaultExtension = ".wzd";
            }
            // check if destinationFile is a file, or a directory
            // if it is a directory, place the files there, with the defaultExtension stripped
            if (destinationFile == null) {
                String newPath = file.getPath();
                if (newPath.endsWith(defaultExtension)) {
                    newPath = newPath.substring(0, newPath.length() - defaultExtension.length());
                    destFile = new File(newPath);
                } else {
                    newPath += "(1)"; // this ensures that the destination is not the same as the
                    // source, even without stripping the extension
                    destFile = new File(newPath);
                }
            } else if (destinationFile.exists() && !destinationFile.isFile()) {
                // In a directory destination, the source name is kept unchanged when it lacks the
                // extension: data.bin decrypts to <dir>/data.bin.
                StringBuilder dstring = new StringBuilder(destinationFile.getAbsolutePath());
                if (!dstring.toString().endsWith(File.separator)) {
                    dstring.append(File.separator);
                }
                String newPath = file.getName();
                if (newPath.endsWith(defaultExtension)) {
                    newPath = newPath.substring(0, newPath.length() - defaultExtension.length());
                    dstring.append(newPath);
                } else {
                    dstring.append(newPath);
                }
                destFile = new File(dstring.toString());
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs(); // create new sub-directory as necessary
                }
                if (destFile.equals(file)) {
                    StringBuilder fallbackDest = new StringBuilder(destinationFile.getAbsolutePath()).append(
                            "(1)");
                    destFile = new File(fallbackDest.toString());
                }
            } else {
                destFile = destinationFile;
                if (null != destFile.getParentFile() && !destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs(); // create new sub-directory as necessary
                }
                if (destFile.equals(file)) {
                    StringBuilder fallbackDest = new StringBuilder(destinationFile.getAbsolutePath()).append(
                            "(1)");
                    destFile = new File(fallbackDest.toString());
                }
            }

            boolean overwrite = false;

            try {
                overwrite = destFile.exists();
            } catch (SecurityException se) {
                String msg = "Error checking for existence of " + destFile;
                LOG.warning(msg + ": " + se.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, file);
                continue;
            }

            // This uses the same overwrite rules as encryptFilesToFiles. The check comes before
            // the file type is read, so the handler may be asked about a file that later turns out
            // to be unrecognized.
            if (overwrite && overwriteAction != OverwriteOption.ALWAYS) {
                if (overwriteAction != OverwriteOption.NEVER && handler != null) {
                    overwriteAction = handler.confirmOverwrite(destFile);
                }
                if (OverwriteOption.NO == overwriteAction
                        || OverwriteOption.NEVER == overwriteAction) {
                    String msg = "File destination: " + destFile + " exists."
                            + "\nFile was skipped.";
                    LOG.warning(msg);
                    warnings.add(msg);
                    failed = false;
                    propertyMgr.firePropertyChange("file_skipped", null, file);
                    continue;
                }
            }

            boolean wzdFormat = false;

            // types 1 and 2 are read as a WzdInputFile, type 3 as a WzdInputStream
            switch (checkFileType(file)) {
                case 1:
                case 2:
                    wzdFormat = true;
                    break;
                case 3:
                    wzdFormat = false;
                    break;
                default:
                    String msg = "Unknown file type for " + file;
                    LOG.info(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_skipped", null, file);
                    continue;
            }

            wzdFile = null;
            wzdStream = null;

            if (wzdFormat) {
                try {

                    // Type 1 and 2 files take an AES key derived here from the passphrase. Type 3
                    // streams receive the raw passphrase instead.
                    if (usePassword) {
                        SecretKey passKey = null;
                        try {
                            passKey = CryptoUtils.generatePbkdf1Key(passphrases[0], "AES");
                        } catch (NoSuchAlgorithmException nsae) {
                            LOG.severe("Unable to decrypt file. AES is not supported.");
                            propertyMgr.firePropertyChange("file_failed", null, file);
                            continue;
                        }
                        wzdFile =
                                new WzdInputFile(file, passKey, jceProvider, jcaProvider, pkiProvider);
                    } else {
                        wzdFile =
                                new WzdInputFile(file, decryptKeyPair, jceProvider, jcaProvider,
                                        pkiProvider);
                    }
                } catch (WzdException e) {
                    errors.add(e.getMessage());
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    continue;
                }
            } else {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    wzdStream =
                            new WzdInputStream(fis, usePassword ? passphrases[0] : null, decryptKeyPair,
                                    jceProvider, jcaProvider, pkiProvider);
                } catch (FileNotFoundException e) {
                    String msg = "Error accessing " + file + " for reading.";
                    LOG.warning(msg + e.getMessage());
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    continue;
                } catch (WzdException e) {
                    try {
                        fis.close();
                    } catch (Exception e1) {
                    }
                    try {
                        wzdStream.close();
                    } catch (Exception e1) {
                    }
                    String msg = "Error while reading " + file + ". " + e.getMessage();
                    LOG.severe(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    continue;
                }
            }

            try {
                if (wzdFormat) {
                    if (wzdFile.isArchive()) { // processing of archives is not supported here - use
                        // extract instead
                        wzdFile.close();
                        LOG.info("Skipping archive " + file);
                        warnings.add("Skipping archive " + file);
                        propertyMgr.firePropertyChange("file_skipped", null, file);
                        continue;
                    }
                }
            } catch (IOException ioe) {
                String msg = "Error while checking for archive.";
                LOG.warning(msg + " " + ioe.getMessage());
                errors.add(msg);
                try {
                    wzdFile.close();
                } catch (Exception e) {
                }
                propertyMgr.firePropertyChange("file_failed", null, file);
                continue;
            }

            InputStream input = null;
            try {
                if (wzdFormat) {
                    input = wzdFile.nextFile();
                } else {
                    input = wzdStream;
                    // nextEntry moves the stream onto its first entry. The stream itself is then
                    // read as the plain data.
                    wzdStream.nextEntry();
                }
            } catch (WzdException e) {
                errors.add(e.getMessage());
                try {
                    wzdFile.close();
                } catch (Exception e1) {
                }
                try {
                    wzdStream.close();
                } catch (Exception e1) {
                }
                propertyMgr.firePropertyChange("file_failed", null, file);
                continue;
            }

            output = null;
            try {
                // Opening the output truncates an existing destination, which is why the overwrite
                // decision comes before this line.
                output = new FileOutputStream(destFile);

                if (delete && secureErase) {
                    currentProcessProportion = 0.5;
                } else {
                    currentProcessProportion = 1.0;
                }

                // Progress is measured against the encrypted file's length.
                long totalLength = copyStream(input, output, buff, file.length(), 0);
                if (-1L == totalLength) {
                    break;
                }

                // verify each entry prior to closing, to make sure no invalid data is used.
                if (wzdFormat) {
                    // A type 1 or 2 file without verification data passes. Verification runs only
                    // after the copy, so a failure throws while the plain output is already
                    // written, and the finally erases it because destFile is still set.
                    if (wzdFile.isVerifiable() && !wzdFile.isVerified()) {
                        throw new WzdException("Verification of file contents failed");
                    }
                } else {
                    if (!wzdStream.verifyAndClose()) {
                        throw new WzdException("Verification of file contents failed.");
                    }
                }

                try {
                    if (wzdFormat) {
                        wzdFile.close();
                        // Nulling the reference after a clean close keeps the finally from closing
                        // it a second time.
                        wzdFile = null;
                    } else {
                        wzdStream.close();
                        wzdStream = null;
                    }
                } catch (IOException e) {
                    String msg = "Unable to close input stream.";
                    LOG.warning(msg + " " + e.getMessage());
                    warnings.add(msg);
                }
                try {
                    output.close();
                    output = null;
                } catch (IOException e) {
                    String msg = "Unable to close output stream.";
                    LOG.warning(msg + " " + e.getMessage());
                    warnings.add(msg);
                }

                // The encrypted source is erased only after verification passed and both streams
                // were closed, so a failed decryption never loses the source.
                if (delete) { // purge encrypted version from original location - not
                    // decrypted copy at destination
                    eraseFile(file);
                }

                LOG.info("Decrypted " + file);
                failed = false;
                propertyMgr.firePropertyChange("file_transformed", file, destFile);
                // Clearing destFile marks success. The finally erases the output only while
                // destFile is still set.
                destFile = null;

            } catch (FileNotFoundException e) {
                String msg = "Error accessing " + destFile + " for writing decrypted file.";
                LOG.severe(msg + e.getMessage());
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, file);
                continue;
            } catch (WzdException e) {
                String msg = "Error while writing decrypted file " + file + " : "
                    + e.getMessage();
                LOG.warning(msg);
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, destFile);
                continue;
            } finally {
                try {
                    if (null != wzdFile) {
                        wzdFile.close();
                    }
                } catch (IOException e1) {
                    String msg = "Unable to close input stream.";
                    LOG.warning(msg + " " + e1.getMessage());
                    warnings.add(msg);
                }
                try {
                    if (null != wzdStream) {
                        wzdStream.close();
                    }
                } catch (IOException e1) {
                    String msg = "Unable to close input stream.";
                    LOG.warning(msg + " " + e1.getMessage());
                    warnings.add(msg);
                }
                try {
                    if (null != output) {
                        output.close();
                    }
                } catch (IOException e) {
                    String msg = "Unable to close output stream.";
                    LOG.warning(msg + " " + e.getMessage());
                    warnings.add(msg);
                }

                if (null != destFile) { // this will happen if there is a problem writing to or
                    // closing the destination file
                    LOG.warning("Deleting incompletely decrypted file " + destFile);
                    // eraseFile follows the secureErase setting, so partial plain text is wiped
                    // the same way a source would be.
                    eraseFile(destFile);
                    propertyMgr.firePropertyChange("file_failed", null, destFile);
                }
            }
        }

        propertyMgr.firePropertyChange("running", true, false);
    }


    /**
     * Writes the entries of an encrypted archive out to the destination directory. Only the first
     * of the <code>EWFile</code>s is expanded.
     */
    public synchronized void expandArchiveFileToDir() {

        failed = true;
        percentComplete = 0.0;

        // This follows the same credential rule as decryptFilesToFiles: one non-empty passphrase
        // or one key pair, never both and never neither.
        boolean usePassword = false;

        if (null != passphrases && passphrases.length > 0) {  // there is a password provided

            if (passphrases.length > 1) {
                String msg = "Multiple passphrases were found. Only one key can be specified at a time.";
                LOG.severe(msg);
                errors.add(msg);
                return;
            }

            if (1 == passphrases.length && null != passphrases[0] && passphrases[0].length > 0) {
                usePassword = true;
            }
        }

        if (null != decryptKeyPair) { // there is a public/private key provided
            if (usePassword) { // There is both a key and a password entered
                String msg = "A passphrase and key were entered. Only one key can be be specified at a time.";
                LOG.severe(msg);
                errors.add(msg);
                return;
            }
        } else { // no key was provided
            if (!usePassword) { // no password was provided either
                String msg = "No keys were entered. The files were not able to be decrypted.";
                LOG.severe(msg);
                errors.add(msg);
                return;
            }
        }

        if (beginFiles == null || beginFiles.length == 0) {
            String msg = "No archive file found to be expanded.";
            LOG.severe(msg);
            errors.add(msg);
            return;
        }

        File file = null;

        if (beginFiles.length > 1) {
            String msg = "Multiple files found. Only first archive will be expanded.";
            LOG.warning(msg);
            warnings.add(msg);
            for (int i = 1; i < beginFiles.length; i++) {
                propertyMgr.firePropertyChange("file_skipped", null, beginFiles[i]);
            }
        }

        file = beginFiles[0].getFile();

        boolean wzdFormat = false;

        long written = 0L;
        // The archive's own length is the progress denominator for all of its entries together.
        long toDecrypt = file.length();

        // types 1 and 2 are read as a WzdInputFile, type 3 as a WzdInputStream
        switch (checkFileType(file)) {
            case 1:
            case 2:
                wzdFormat = true;
                break;
            case 3:
                wzdFormat = false;
                break;
            default:
                String msg = "Invalid file type found: " + file;
                LOG.severe(msg);
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, file);
                return;
        }

        byte[] buff = new byte[8192];

        WzdInputFile wzdFile = null;
        WzdInputStream wzdStream = null;
        FileInputStream fileInput = null;
        FileOutputStream fileOutput = null;

        File destFile = null;

        // From here on, every exit, including the returns inside the try, goes through the outer
        // finally. That block closes whatever was opened and fires running=false.
        propertyMgr.firePropertyChange("running", false, true);

        try {
            if (wzdFormat) {
                try {
                    if (usePassword) {
                        SecretKey passKey = null;
                        try {
                            passKey = CryptoUtils.generatePbkdf1Key(passphrases[0], "AES");
                        } catch (NoSuchAlgorithmException nsae) {
                            String msg = "Unable to generate AES key from passphrase. AES not supported.";
                            LOG.severe(msg);
                            errors.add(msg);
                            propertyMgr.firePropertyChange("file_failed", null, file);
                            return;
                        }
                        wzdFile =
                                new WzdInputFile(file, passKey, jceProvider, jcaProvider, pkiProvider);
                    } else {
                        wzdFile =
                                new WzdInputFile(file, decryptKeyPair, jceProvider, jcaProvider,
                                        pkiProvider);
                    }
                } catch (WzdException e) {
                    errors.add(e.getMessage());
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                }
                // Only type 1 and 2 files are checked for being an archive. A type 3 stream is
                // expanded entry by entry without this check.
                if (!wzdFile.isArchive()) {
                    String msg = "File is not an archive";
                    LOG.severe(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                }
            } else {
                try {
                    fileInput = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    String msg = "Unable to find " + file;
                    LOG.warning(msg + ": " + e.getMessage());
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                }

                try {
                    wzdStream =
                            new WzdInputStream(fileInput, usePassword ? passphrases[0] : null,
                                    decryptKeyPair, jceProvider, jcaProvider, pkiProvider);
                } catch (WzdException e) {
                    errors.add(e.getMessage());
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                }
            }

            InputStream entryInput = null;
            WzdEntry entry = null;
            // This loop ends by return at the end of the archive, on a read error or on
            // cancellation, and by break when a copy is cancelled. A failed write of one entry is
            // reported and the loop moves to the next entry. Every exit passes through the outer
            // finally.
            while (true) {
                // destFile is cleared at the start of each pass because both finally blocks treat
                // a non-null value as a partly written entry to erase.
                destFile = null;
                entryInput = null;
                entry = null;

                try {
                    if (wzdFormat) {
                        entryInput = wzdFile.nextFile();
                    } else {
                        // For a stream, the WzdInputStream itself is read as the entry data once
                        // nextEntry has moved it onto an entry. A null entry marks the end.
                        entryInput = wzdStream;
                        entry = wzdStream.nextEntry();
                        if (null == entry) {
                            entryInput = null; // EOF
                        }
                    }
                } catch (WzdException e) {
                    errors.add(e.getMessage());
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                }

                if (null == entryInput) {
                    return;
                }

                if (null != handler && handler.isCancelled()) {
                    return;
                }

                String name = null;
                if (wzdFormat) {
                    name = wzdFile.getOpenFileName();
                } else {
                    name = entry.localName();
                }

                // Entry names come from the archive and may contain '..' segments, hence the
                // containment check below. A null destinationFile resolves entries against the
                // working directory.
                destFile = new File(null == destinationFile ? new File("").getAbsoluteFile() : destinationFile, name);

                boolean insideDestination = false;
                try {
                    insideDestination = isWithinDirectory(destinationFile, destFile);
                } catch (IOException e) {
                    LOG.warning("Unable to resolve path of " + destFile + ": " + e.getMessage());
                }
                // An entry whose path cannot be resolved counts as outside and is skipped, not
                // written.
                if (!insideDestination) {
                    String msg = "Archive entry " + name + " lies outside the destination directory."
                        + "\nFile was skipped.";
                    LOG.warning(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_skipped", null, file);
                    destFile = null;
                    continue;
                }

                propertyMgr.firePropertyChange("file_processing", null, destFile);

                if (destFile.exists() && overwriteAction != OverwriteOption.ALWAYS) {
                    if (overwriteAction != OverwriteOption.NEVER && handler != null) {
                        overwriteAction = handler.confirmOverwrite(destFile);
                    }

                    if (OverwriteOption.NO == overwriteAction
                            || OverwriteOption.NEVER == overwriteAction) {
                        String msg = "File destination: " + destFile + " exists."
                            + "\nFile was skipped.";
                        LOG.warning(msg);
                        warnings.add(msg);
                        failed = false;
                        propertyMgr.firePropertyChange("file_skipped", null, file);
                        destFile = null;
                        continue;
                    }
                }

                File parent = destFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                // expand archive to specified location
                try {
                    fileOutput = new FileOutputStream(destFile);

                    currentProcessProportion = 1.0;
                    // Progress is scaled by the length of the whole archive, not of the entry.
                    long numWritten = copyStream(entryInput, fileOutput, buff, toDecrypt, written);
                    if (-1L == numWritten) {
                        break;
                    }
                    // written accumulates across entries, because copyStream returns only this
                    // entry's count.
                    written += numWritten;
                    LOG.info("expanded " + destFile);
                    propertyMgr.firePropertyChange("file_processed", null, destFile);
                    // Clearing destFile marks the entry complete, so the finally below does not
                    // erase it.
                    destFile = null;
                    failed = false;
                } catch (FileNotFoundException e) {
                    String msg = "Error accessing " + destFile + " for writing decrypted file.";
                    LOG.severe(msg + e.getMessage());
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, destFile);
                } catch (WzdException e) {
                    String msg = "Error expanding file " + file + " : " + e.getMessage();
                    LOG.warning(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, destFile);
                } finally {
                    try {
                        if (null != fileOutput) {
                            fileOutput.close();
                            fileOutput = null;
                        }
                    } catch (IOException e) {
                        String msg = "Unable to close output stream.";
                        LOG.warning(msg + " " + e.getMessage());
                        warnings.add(msg);
                    }

                    // remove the partially expanded entry
                    if (null != destFile) {
                        LOG.warning("Deleting partially expanded file " + destFile);
                        eraseFile(destFile);
                        propertyMgr.firePropertyChange("file_failed", null, destFile);
                    }
                }
            }
        } finally {
            try {
                if (null != wzdFile) {
                    wzdFile.close();
                }
            } catch (IOException e1) {
                String msg = "Unable to close input file stream.";
                LOG.warning(msg + " " + e1.getMessage());
                warnings.add(msg);
            }
            try {
                if (null != wzdStream) {
                    wzdStream.close();
                }
            } catch (Exception e1) {
                String msg = "Unable to close input file stream.";
                LOG.warning(msg + " " + e1.getMessage());
                warnings.add(msg);
            }
            try {
                if (null != fileInput) {
                    fileInput.close();
                }
            } catch (IOException e1) {
                String msg = "Unable to close file input stream.";
                LOG.warning(msg + " " + e1.getMessage());
                warnings.add(msg);
            }
            try {
                if (null != fileOutput) {
                    fileOutput.close();
                }
            } catch (IOException e1) {
                String msg = "Unable to close file output stream.";
                LOG.warning(msg + " " + e1.getMessage());
                warnings.add(msg);
            }

            if (null != destFile) {
                // remove the partially expanded entry
                LOG.warning("Deleting partially expanded file " + destFile);
                eraseFile(destFile);
                propertyMgr.firePropertyChange("file_failed", null, destFile);
            }

            propertyMgr.firePropertyChange("running", true, false);
        }
    }


    /**
     * This method retrieves a WzdInputStream to read from.
     *
     * @return a WzdInputStream to read from.
     */
    public synchronized WzdInputStream createInputStream() {

        WzdInputStream input = null;
        failed = true;

        // This follows the same credential rule as decryptFilesToFiles: one non-empty passphrase
        // or one key pair, never both and never neither.
        boolean usePassword = false;

        if (null != passphrases && passphrases.length > 0) {  // there is a password provided

            if (passphrases.length > 1) {
                String msg = "Multiple passphrases were found. Only one key can be specified at a time.";
                LOG.severe(msg);
                errors.add(msg);
                return null;
            }

            if (1 == passphrases.length && null != passphrases[0] && passphrases[0].length > 0) {
                usePassword = true;
            }
        }

        if (null != decryptKeyPair) { // there is a public/private key provided
            if (usePassword) { // There is both a key and a password entered
                String msg = "A passphrase and key were entered. Only one key can be be specified at a time.";
                LOG.severe(msg);
                errors.add(msg);
                return null;
            }
        } else { // no key was provided
            if (!usePassword) { // no password was provided either
                String msg = "No keys were entered. The files were not able to be decrypted.";
                LOG.severe(msg);
                errors.add(msg);
                return null;
            }
        }

        if (beginFiles == null || beginFiles.length == 0) {
            String msg = "No file provided for the decryption stream.";
            LOG.severe(msg);
            errors.add(msg);
            return null;
        }

        File file = null;

        if (beginFiles.length > 1) {
            String msg = "Multiple files found. Will only create decryption stream for the first file.";
            LOG.warning(msg);
            warnings.add(msg);
            for (int i = 1; i < beginFiles.length; i++) {
                propertyMgr.firePropertyChange("file_skipped", null, beginFiles[i]);
            }
        }

        file = beginFiles[0].getFile();

        // check that the file exists and is readable
        if (!file.canRead()) {
            String msg = "Unable to find or read " + file;
            LOG.warning(msg);
            errors.add(msg);
            propertyMgr.firePropertyChange("file_failed", null, file);
            return null;
        }

        // create a new WzdInputStream from the file contents
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            input = new WzdInputStream(fin, usePassword ? passphrases[0] : null, decryptKeyPair,
                    jceProvider, jcaProvider, pkiProvider);
        } catch (FileNotFoundException e) {
            String msg = "Unable to open " + file + " for read.";
            LOG.severe(msg + ": " + e.getMessage());
            errors.add(msg);
            propertyMgr.firePropertyChange("file_failed", null, file);
            return null;
        } catch (WzdException e) {
            try {
                if (null != fin) {
                    fin.close();
                }
            } catch (IOException ioe) {
                String msg = "Unable to close file input stream.";
                LOG.warning(msg + " " + ioe.getMessage());
                warnings.add(msg);
            }
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException ioe) {
                String msg = "Unable to close wizard input stream.";
                LOG.warning(msg + " " + ioe.getMessage());
                warnings.add(msg);
            }
            String msg = "Error while creating decryption stream for " + file;
            LOG.severe(msg + ": " + e.getMessage());
            errors.add(msg);
            propertyMgr.firePropertyChange("file_failed", null, file);
            return null;
        }

        LOG.fine("Opened new WzdInputStream for " + file);
        failed = false;

        // Ownership of the stream passes to the caller, who must close it.
        return input;
    }


    /**
     * Adds a <code>PropertyChangeListener</code> for a named event.
     *
     * @param eventName the name of the <code>WzdTransformer</code> event to listen for.
     * @param listener the <code>PropertyChangeListener</code> to be notified when the event occurs.
     */
    public void addPropertyChangeListener(String eventName, PropertyChangeListener listener) {
        // Events fired by this class: running, file_processing, file_transformed, file_processed,
        // file_skipped, file_failed, file_erasing and percent_complete.
        propertyMgr.addPropertyChangeListener(eventName, listener);
    }


    /**
     * Used to copy data from an input source to an output destination.
     *
     * @param input the source of the data. This cannot be null.
     * @param output the destination for the data. This cannot be null.
     * @param buff the byte array to use for buffering the data.
     * @param totalLength the length used to scale the progress reported for this copy.
     * @param written the number of bytes already written before this copy.
     *
     * @return the number of bytes copied, or -1 if cancelled.
     *
     * @throws WzdException in case of read or write failure at the underlying streams.
     */
    private final long copyStream(InputStream input, OutputStream output, byte[] buff,
            long totalLength, long written) throws WzdException {

        // Each chunk adds its part of the current file's slice of the whole job. With
        // currentFileProportion 0.25 and currentProcessProportion 0.5, the copy can add at most
        // 0.125. An 8192-byte read from a 65536-byte file adds 0.125 * 8192 / 65536 = 0.015625.
        double currentProgress = currentFileProportion * currentProcessProportion;

        long bytesCopied = 0;
        int size = 0;

        try {
            // An empty input returns -1 on the first read, so a totalLength of zero is never used
            // as a divisor, and 0 is returned.
            while ((size = input.read(buff)) != -1) {
                written += size;
                bytesCopied += size;

                // The event is fired before percentComplete is updated, so listeners get the old
                // and new values. PropertyChangeSupport drops the event when both are equal, as
                // happens whenever currentProgress is zero.
                propertyMgr.firePropertyChange("percent_complete", percentComplete, percentComplete
                        + (currentProgress * ((double) size / (double) totalLength)));
                percentComplete = percentComplete + (currentProgress * ((double) size / (double)
                        totalLength));

                try {
                    // Write failures are wrapped here with their own message. Read failures reach
                    // the outer catch, so the two can be told apart in the log and in errors.
                    output.write(buff, 0, size);
                } catch (IOException e) {
                    String msg = "Unable to encrypt data. Error writing encrypted data.";
                    LOG.severe(msg + " " + e.getMessage());
                    throw new WzdException(msg);
                }

                // Cancellation is checked only after the chunk has been written, so the output
                // holds whole chunks up to that point. Every caller treats -1 as a reason to stop
                // its loop, not just the current file.
                if (handler != null && handler.isCancelled()) {
                    return -1L;
                }
            }
        } catch (IOException e) {
            String msg = "Unable to encrypt data. Error reading data from original file.";
            LOG.severe(msg + " " + e.getMessage());
            throw new WzdException(msg);
        }

        // Only the bytes copied by this call are returned. The written argument is a local copy
        // and changes to it do not reach the caller, so a caller that needs a running total must
        // add the result itself.
        return bytesCopied;
    }


    /**
     * Generates the objects used to perform secure erasing on files. This is done once, when
     * the first file is deleted with secure erase turned on.
     *
     * @throws NoSuchAlgorithmException
     */
    private void createSecureErase() throws NoSuchAlgorithmException, NoSuchProviderException {

        SecureRandom prng = null;
        MessageDigest md = null;

        // The generator name depends on the provider, since providers offer different algorithm
        // names. A provider lacking the name throws NoSuchAlgorithmException, and an unregistered
        // provider throws NoSuchProviderException.
        if ("JsafeJCE".equals(jcaProvider)) {
            prng = SecureRandom.getInstance("FIPS186PRNG", jcaProvider);
        } else {
            prng = SecureRandom.getInstance("SHA1PRNG", jcaProvider);
        }

        md = MessageDigest.getInstance("SHA1", jcaProvider);

        // The eraser is built once and reused for every later erase on this instance, keeping the
        // handler that was set at this point.
        eraser = new SecureEraser(prng, md, handler);

        eraser.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The eraser's progress is scaled by the erase half of this file's share.
                // percentComplete is not changed here, because eraseFile adds the full erase share
                // once the wipe ends.
                double newProgress =
                        ((Double) evt.getNewValue()) * WzdTransformer.this.currentProcessProportion
                        * WzdTransformer.this.currentFileProportion;

                WzdTransformer.this.propertyMgr.firePropertyChange("percent_complete",
                        WzdTransformer.this.percentComplete,
                        WzdTransformer.this.percentComplete + newProgress);
            }
        });
    }


    /**
     * Performs either a secure erase or a simple delete of a file.
     *
     * @param file the <code>File</code> to erase.
     */
    private void eraseFile(File file) {

        // This never throws a checked exception. Every failure is recorded in errors and in a
        // file_failed event, and the file is left in place.
        if (secureErase) {

            // build a secure eraser if not already created
            if (null == eraser) {
                try {
                    createSecureErase();
                } catch (NoSuchAlgorithmException e) {
                    String msg =
                            "Unable to create secure erase. Expected Random Number Generator algorithm not found. File at "
                            + file.getAbsolutePath() + " was not deleted.";
                    LOG.severe(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                } catch (NoSuchProviderException e) {
                    String msg =
                            "Unable to create secure erase. Expected JCA Provider not found. File at "
                            + file.getAbsolutePath() + " was not deleted.";
                    LOG.severe(msg);
                    errors.add(msg);
                    propertyMgr.firePropertyChange("file_failed", null, file);
                    return;
                }
            }

            // The erase takes the second half of this file's share, matching the 0.5 set for the
            // copy.
            currentProcessProportion = 0.5;
            propertyMgr.firePropertyChange("file_erasing", null, file);

            try {
                eraser.secureErase(file);
            } catch (IOException e) {
                String msg =
                        "Error while trying to securely delete file at " + file.getAbsolutePath()
                        + ". File may be missing or have "
                        + "permissions that do not allow it to be deleted.";
                LOG.severe(msg);
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, file);
                return;
            }

            // The whole erase share is added at once: 0.5 * 0.25 = 0.125 for a file that is a
            // quarter of the job.
            percentComplete = percentComplete + (currentProcessProportion * currentFileProportion);

        } else { // just delete the file
            // A plain delete adds no progress.
            boolean deleted = file.delete();

            if (!deleted) {
                String msg =
                        "Error while trying to delete file at " + file.getAbsolutePath()
                        + ". File may be missing or have "
                        + "permissions that do not allow it to be deleted.";
                LOG.severe(msg);
                errors.add(msg);
                propertyMgr.firePropertyChange("file_failed", null, file);
                return;
            }
        }
    }


    /**
     * Checks whether a file resolves to a location inside a directory.
     *
     * @param base the directory, or null for the current working directory.
     * @param target the file to check.
     *
     * @return <code>true</code> if the target lies inside the directory.
     *
     * @throws IOException if a path cannot be resolved.
     */
    private static boolean isWithinDirectory(File base, File target) throws IOException {
        // Canonical paths resolve '..' segments and symbolic links before the comparison. A null
        // base stands for the working directory, where entries are expanded when no destination
        // is given.
        String basePath = (null == base ? new File("") : base).getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from passing. With base
        // /out, /outside/a.txt fails because it does not start with /out/. The base directory
        // itself also fails the test.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }


    /**
     * Indicates whether a cryptographic key or passphrase has been supplied.
     *
     * @return <code>true</code> if keys or passphrases are specified.
     */
    private boolean containsKey() {

        // Only array lengths are checked, so an array holding a null or empty passphrase still
        // counts as a key.
        if (passphrases != null && passphrases.length > 0) {
            return true;
        }
        if (encryptKeys != null && encryptKeys.length > 0) {
            return true;
        }

        return false;
    }


    /**
     * Checks the file type of a given file from its leading magic bytes.
     *
     * @param file the file to check.
     *
     * @return 1 or 2 for the two recognized eight-byte headers, 3 for the recognized four-byte
     * header, or -1 if the type is unknown or the file could not be read.
     */
    private int checkFileType(File file) {

        FileInputStream input = null;
        DataInputStream dataIn = null;

        try {
            input = new FileInputStream(file);
            dataIn = new DataInputStream(input);

            // DataInputStream reads big-endian. A file shorter than four bytes, or shorter than
            // eight bytes and not matching the four-byte header, throws EOFException and is
            // reported as unknown (-1).
            int magic1 = dataIn.readInt();

            // The four-byte header is tested first, so a type 3 file is never read past its first
            // word.
            if (WzdConstants.MAGIC == magic1) {
                return 3;
            }

            int magic2 = dataIn.readInt();

            // The mask keeps magic2 from sign-extending. Without it, a second word with its top
            // bit set would fill the upper 32 bits with ones and wipe out magic1.
            long magic = ((long) magic1 << 32) | (magic2 & 0xffffffffL);
            if (WzdFile.MAGIC_1_LONG == magic) {
                return 1;
            } else if (WzdFile.MAGIC_2_LONG == magic) {
                return 2;
            } else {
                return -1;
            }
        } catch (IOException e) {
            // the file could not be read
            LOG.info("Exception: " + e);
            LOG.info("  file: " + file.getPath());
            LOG.info("  size: " + file.length());
            return -1;
        } finally {
            try {
                if (null != input) {
                    // Closing the FileInputStream is enough here, because the DataInputStream
                    // wrapped around it holds no resource of its own.
                    input.close();
                }
            } catch (IOException e) {
                LOG.warning("Error closing input stream: " + e);
            }
        }
    }


    /**
     * Used to check if compression is currently turned on for archiving.
     *
     * @return <code>true</code> if compression is turned on.
     */
    public boolean isCompress() {
        return compress;
    }


    /**
     * Used to turn compression on or off for archiving.
     *
     * @param compress the flag indicating whether compression should be turned on.
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }


    /**
     * Retrieves the list of warning messages collected by this transformer.
     *
     * @return a list of messages.
     */
    public ArrayList<String> getWarnings() {
        return warnings;
    }


    /**
     * Retrieves the list of error messages collected by this transformer.
     *
     * @return a list of messages.
     */
    public ArrayList<String> getErrors() {
        return errors;
    }


    /**
     * Set the array of files to be transformed.
     *
     * @param beginFiles the array of files to be transformed.
     */
    public void setBeginFiles(EWFile[] beginFiles) {
        this.beginFiles = beginFiles;
    }


    /**
     * Sets the file or directory location for the final output. When decrypting, this may be a
     * directory, depending on the method used.
     *
     * @param destinationFile the java.io.File to output results to.
     */
    public void setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
    }


    /**
     * Sets the file extension to use.
     *
     * @param defaultExtension the defaultExtension ('.wzd', etc.).
     */
    public void setDefaultExtension(String defaultExtension) {
        this.defaultExtension = defaultExtension;
    }


    /**
     * Set the array of keys to use for encryption.
     *
     * @param encryptKeys the array of keys to use for encryption.
     */
    public void setEncryptKeys(PublicKey[] encryptKeys) {
        this.encryptKeys = encryptKeys;
    }


    /**
     * Set the array of passphrases to use for encryption, or decryption when the file is
     * symmetrically encrypted.
     *
     * @param passphrases the array of passphrases to use for encryption or symmetric decryption.
     */
    public void setPassphrases(char[][] passphrases) {
        this.passphrases = passphrases;
    }


    /**
     * Set the keyPair to use for decryption when an appropriate passphrase is not available.
     *
     * @param decryptKeyPair the keyPair to use for decryption.
     */
    public void setDecryptKeyPair(KeyPair decryptKeyPair) {
        this.decryptKeyPair = decryptKeyPair;
    }


    /**
     * Set whether the files will be erased from disk after the operation.
     *
     * @param delete true if the original file(s) will be deleted after the action.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }


    /**
     * Set the WzdCallbackHandler to monitor the operation.
     *
     * @param handler the WzdCallbackHandler that will monitor the transformations.
     */
    public void setHandler(WzdCallbackHandler handler) {
        this.handler = handler;
    }


    /**
     * Used to cause the process to use a cryptographically secure wipe of the files, or a simple
     * delete.
     *
     * @param secureErase the flag indicating whether a secure erase should be used.
     */
    public void setSecureErase(boolean secureErase) {
        this.secureErase = secureErase;
    }


    /**
     * Sets the file metadata that will be encrypted and stored within an archive file.
     *
     * @param fileMetadata the metadata to be stored.
     */
    public void setFileMetadata(WzdMeta fileMetadata) {
        this.fileMetadata = fileMetadata;
    }


    /**
     * Sets the action that will be taken if a file exists in the destination location.
     *
     * @param overwriteAction the action to be taken.
     */
    public void setOverwriteAction(WzdTransformer.OverwriteOption overwriteAction) {
        this.overwriteAction = overwriteAction;
    }


    /**
     * Sets the name of the JCA Provider to be used.
     *
     * @param jcaProvider the name.
     */
    public void setJcaProvider(String jcaProvider) {
        this.jcaProvider = jcaProvider;
    }


    /**
     * Sets the name of the JCE Provider to be used.
     *
     * @param jceProvider the name.
     */
    public void setJceProvider(String jceProvider) {
        this.jceProvider = jceProvider;
    }


    /**
     * Sets the name of the PKI provider to be used.
     *
     * @param pkiProvider the name.
     */
    public void setPkiProvider(String pkiProvider) {
        this.pkiProvider = pkiProvider;
    }


    /**
     * Indicates whether the last action was a failure.
     *
     * @return true if the last action was a failure.
     */
    public boolean isFailed() {
        return failed;
    }

}
