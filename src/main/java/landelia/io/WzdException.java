/*
 * A checked IOException subtype, so callers catching IOException also catch it.
 */
package landelia.io;

import java.io.IOException;

public class WzdException
    extends IOException
{

    public WzdException() 
    {
        super();
    }

    public WzdException(String message)
    {
        super(message);
    }
    
}
