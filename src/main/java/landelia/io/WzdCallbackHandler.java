/*
 * Callbacks for asking whether to overwrite a file and whether work is cancelled.
 */
package landelia.io;

import java.io.File;

public interface WzdCallbackHandler
{
    WzdTransformer.OverwriteOption confirmOverwrite(File file);
    
    boolean isCancelled();
}
