/*
 * Accepts files dropped onto a Swing component, either as a Java file list or as a text/uri-list
 * string, and adds them to a FileListModel. importData checks the offered flavors, reads the data
 * into plain Files, expands directories recursively into EWFile entries that each carry a base
 * directory, then adds them to the model and sorts it. Nothing can be dragged out, because
 * getSourceActions reports NONE.
 */
package landelia.ui.filelist;

import landelia.io.EWFile;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class FileListTransferHandler extends TransferHandler
{
	// ---------- Data Members ----------
	
    public static final DataFlavor URI_FLAVOR;
    public static final DataFlavor FILE_FLAVOR;
        
    protected FileListModel _listModel = null;

    public static final Logger LOG;

    /**
     * Building a DataFlavor from a MIME string can fail with a checked exception, which a static
     * field initializer cannot throw, so it is wrapped in ExceptionInInitializerError here.
     */
    static
    {
        try
        {
            URI_FLAVOR = new DataFlavor("text/uri-list;class=java.lang.String");
            FILE_FLAVOR = DataFlavor.javaFileListFlavor;
        } catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex.getMessage());
        }

        LOG = Logger.getLogger("landelia.ui.FileListTransferHandler");
    }
	
    // ---------- Ctors ----------
    
	public FileListTransferHandler(FileListModel listModel)
	{
		super();
		if (null == listModel)
			throw new NullPointerException("List must be non-null");
		_listModel = listModel;
	}
	
	// ---------- Drag and drop ----------
	
	@SuppressWarnings("unchecked")
	@Override
    public boolean importData(JComponent com, Transferable t)
    {
		// A Java file list is preferred over a URI list when both are offered; any failure reading
		// the transfer data makes the drop fail with false.
		if (!canImport(com, t.getTransferDataFlavors()))
			return false;

		List files = null;
        try
        {
            if (hasFlavor(FILE_FLAVOR, t.getTransferDataFlavors()))
            {
                List data = (List) t.getTransferData(FILE_FLAVOR);
                files = new LinkedList<File>();
                for(File f : (List<File>) data)
                {
                    files.add(f);
                }
            } else if (hasFlavor(URI_FLAVOR, t.getTransferDataFlavors()))
            {
                files = uriListToFileList((String) t.getTransferData(URI_FLAVOR));
            }
        } catch(Exception e)
        {
            return false;
        }
        
        if(files == null)
            return false;

        long start = System.nanoTime();
        
        try
        {
			// The wait cursor is shown while directories are expanded and files added, and the
			// finally block restores the default cursor even when adding throws.
			com.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// For directories, cache some information about their
			// location to be used when saving to outdir
			// This way the local subdirectory structure is preserved

			
			List<EWFile> list = expandFileList(files);
			_listModel.addAll(list);
			// Sorting right after adding puts the new files in comparator order, and sort fires
			// one contents-changed event for the whole list.
			_listModel.sort();
			
			com.repaint();
        } catch(Exception e)
		{
			LOG.warning("Error during drag-and-drop: " + e);
		} finally
		{
			com.setCursor(Cursor.getDefaultCursor());
		}
        
        long end = System.nanoTime();
        double duration = (end - start) / 1E9;
        LOG.fine(String.format("Time to add %d files: %fs", _listModel.getSize(), duration));
        return true;		
    }
	
	protected List<EWFile> expandFileList(List<File> roots)
	{
		LinkedList<EWFile> files = new LinkedList<EWFile>();

		for(File f : roots)
		{
			// A dropped directory uses its own parent as the base, so the directory's name stays
			// part of each file's relative path: dropping /home/u/photos gives
			// /home/u/photos/a/b.jpg the base /home/u. A directory with no parent, such as a
			// filesystem root, is its own base.
			if(f.isDirectory())
			{
				File parent = null;
				if(f.getParent() != null)
					parent = f.getParentFile();
				else
					parent = f;
				files.addAll(expandFileList(f.listFiles(), parent));
			}
			else
				files.add(new EWFile(f, f.getParentFile()));
		}

		return files;
	}

	protected List<EWFile> expandFileList(File[] fileArr, File parent)
	{
		List<EWFile> files = new LinkedList<EWFile>();

		// listFiles returns null for a directory that cannot be listed, so the null check lets
		// such directories add nothing. Every nested file keeps the base chosen for the dropped
		// directory.
		for(int i = 0; fileArr != null && i < fileArr.length; ++i)
		{
			File f = fileArr[i];
			if(f.isDirectory())
				files.addAll(expandFileList(f.listFiles(), parent));
			else
				files.add(new EWFile(f, parent));
		}
		return files;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		return NONE;
	}
	
	@Override
	public boolean canImport(JComponent c, DataFlavor[] flavors) 
	{
        if (hasFlavor(FILE_FLAVOR, flavors))
        	return true;

        if (hasFlavor(URI_FLAVOR, flavors))
        	return true;
        
        return false;
	}
	
    public boolean hasFlavor(DataFlavor flavor, DataFlavor[] flavors)
    {
        for (int i = 0; i < flavors.length; i++)
        {
            if (flavor.equals(flavors[i]))
                return true;
        }
        return false;
    }

    /**
     * Converts a text/uri-list string into files, skipping comment lines
     * and entries that are not valid file URIs.
     */
    protected List<File> uriListToFileList(String data)
    {
        // Lines are split on CRLF, the separator text/uri-list uses.
        String[] lines = data.split("\r\n");
        List<File> list = new LinkedList<File>();
        for (String line : lines)
        {
            if (line.startsWith("#"))
            {
                // the line is a comment
                continue;
            } else
            {
                try
                {
                	list.add(new File(new URI(line)));
                } catch(URISyntaxException e)
                {
                	continue;
                } catch(IllegalArgumentException e)
                {
                	continue;
                }
            }
        }
        return list;
    }
}
