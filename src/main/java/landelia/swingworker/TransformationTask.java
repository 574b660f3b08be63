/*
 * Runs one of four file operations of a WzdTransformer on a SwingWorker background thread, chosen
 * by the mode fixed at construction; execute() starts doInBackground, which logs the start and
 * makes the single matching transformer call.
 */
package landelia.swingworker;

import landelia.io.WzdTransformer;

import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class TransformationTask extends SwingWorker<Void, Void> {
  private static final Logger LOG = Logger.getLogger("landelia.swingworker.TransformationTask");

  private TransformMode transformMode = null;
  private WzdTransformer transformer = null;

  public enum TransformMode {
    ENCRYPT,
    ARCHIVE,
    DECRYPT,
    EXPAND
  }

  /**
   *  Constructor for the TransformationTask object
   *
   * @param transformAction Action to perform (Archive/Encrypt/etc)
   * @param transformer Tranformer for data
   */
  public TransformationTask(TransformMode transformAction, WzdTransformer transformer) {
    // These checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, in doInBackground.
    assert transformAction != null;
    assert transformer != null;

    this.transformMode = transformAction;
    this.transformer = transformer;
  }

  /**
   * Encrypt/Decrypt/Archive/ etc
   */
  @Override
  protected Void doInBackground() {
    // Each of the four enum values has its own case, so every mode makes exactly one transformer
    // call.
    switch (transformMode) {
    case ENCRYPT:
      LOG.info("Encryption started");
      transformer.encryptFilesToFiles();
      break;

    case ARCHIVE:
      LOG.info("Archiving started");
      transformer.archiveFiles();
      break;

    case DECRYPT:
      LOG.info("Decryption started");
      transformer.decryptFilesToFiles();
      break;

    case EXPAND:
      LOG.info("Archive expansion started");
      transformer.expandArchiveFileToDir();
      break;
    }
    return null;
  }
}
