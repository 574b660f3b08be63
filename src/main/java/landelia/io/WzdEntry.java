/*
 * Describes one stored file by name, length and a flags byte. The name is kept with '/' separators
 * on any platform, so on Windows a\b.txt is stored as a/b.txt, and localName() converts it back.
 * Flag bits are tested against the FLAGS_ constants inherited from WzdConstants.
 */
package landelia.io;

import java.io.File;

public class WzdEntry
    implements WzdConstants
{
    private String _name;
    private long   _length;
    private byte   _flags;
    
    public WzdEntry(String name, long length, int flags)
    {
        _length = length;
        // Only the low eight bits of flags are kept, e.g. 0x105 becomes 0x05, read-only and
        // hidden.
        _flags = (byte)(flags & 0xFF);
        
        if (File.separatorChar != '/')
        {
            _name = name.replace(File.separatorChar, '/');
        }
        else
        {
            _name = name;
        }
    }

    /**
     * @return the _name
     */
    public String name() 
    {
        return _name;
    }
    
    public String localName()
    {
        if (File.separatorChar != '/')
            return _name.replace('/', File.separatorChar);
        return _name;
        
    }

    /**
     * @return the _length
     */
    public long length() 
    {
        return _length;
    }

    /**
     * @return the _flags
     */
    public byte flags() 
    {
        return _flags;
    }
    
    public boolean isReadOnly()
    {
        return (0 != (_flags & FLAGS_READONLY));
    }
    
    public boolean isHidden()
    {
        return ( 0 != (_flags & FLAGS_HIDDEN));
    }
    
    public boolean isExecutable()
    {
        return ( 0 != (_flags & FLAGS_EXECUTABLE));
    }
    
    @Override
    public String toString()
    {
        return String.format("WzdEntry[name=\"%s\", size=%d, flags=0x%02x]",
                             _name, _length, _flags);
    }
    
    /**
     * All three fields must match; names compare in '/' form, so entries built from either
     * separator style are equal.
     */
    public boolean equals(WzdEntry entry)
    {
        return (entry._name.equals(_name) && 
                entry._flags == _flags && 
                entry._length == _length);
    }
}
