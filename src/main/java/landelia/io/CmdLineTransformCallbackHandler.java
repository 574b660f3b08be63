package landelia.io;

import java.io.BufferedReader;
import java.io.File;

/**
 * Handles the callbacks required for interacting with the end-user if the user
 * is running the encrypt tool from command line.
 */
public class CmdLineTransformCallbackHandler implements WzdCallbackHandler {

  /**
   * Never assigned, so it stays null.
   */
  private BufferedReader stdin = null;

  /**
   * {@link #overwrite <b>overwrite</b>} is the answer given to every overwrite
   * confirmation.
   */
  private WzdTransformer.OverwriteOption overwrite = WzdTransformer.OverwriteOption.NEVER;

  /**
   * Constructor for this callback handler.
   * 
   * @param option is an the <code>OverwriteOption</code> which controls the
   * behavior of this callback handler.
   */
  public CmdLineTransformCallbackHandler(WzdTransformer.OverwriteOption option) {
    // The same fixed answer is returned for every file, since the command line does not ask the
    // user.
    overwrite = option;
  }

  /**
   * Confirms that the file should be overwritten.
   * 
   * @param file is the <code>File</code>
   * @return <code>OverwriteOption</code> given to this handler's constructor.
   */
  @Override
  public WzdTransformer.OverwriteOption confirmOverwrite(File file) {
    return overwrite;
  }

  /**
   * Determines if the transform operation by this class should stop or not.
   * 
   * @return return <code>true</code> if the transform operation should stop
   * prior to completion. For the {@link CmdLineTransformCallbackHandler}
   * implementation this will always be false.
   */
  @Override
  public boolean isCancelled() {
    // Command-line runs cannot be cancelled through this handler.
    return false;
  }

}
