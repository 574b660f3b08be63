/*
 * Keeps a list of dropped files that also acts as a Swing list model, and keeps three summaries in
 * step with it: a map from each file to the length it had when added, a count of files per
 * normalized extension, and the total of those lengths. Each add, set and remove path updates the
 * list, the length map and these summaries together through addUpdate and removeUpdate, then fires
 * a list-data event unless events are suspended or nobody listens. Files are unique by equals: a
 * duplicate add is dropped silently. Sorting applies a secondary then a primary comparator and
 * reports one change for the whole range.
 */
package landelia.ui.filelist;

import landelia.io.EWFile;
import landelia.util.FileUtils;
import landelia.util.ListDataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Raw ListModel is implemented, so getElementAt hands back elements as Object.
 */
public class FileListModel
extends ArrayList<EWFile>
implements ListModel
{

	public FileListModel()
	{
		super();
		_totalSize = 0;
		_fileSet = new HashMap<EWFile, Long>();
	}

	public void setListEventsSuspended(boolean eventsAreSuspended)
	{
		_eventsAreSuspended = eventsAreSuspended;
	}
	
	// ---------- Event handling ----------
	
	public void addListDataListener(ListDataListener l)
	{
		// The listener support is created on the first registration, so a model nobody watches
		// never builds it and every fire method returns early.
		if (_listManager == null)
			_listManager = new ListDataSupport(this);
		_listManager.addListDataListener(l);
	}
	
	public void removeListDataListener(ListDataListener l)
	{
		if (_listManager == null)
			return;
		_listManager.removeListDataListener(l);
	}
	
	protected void fireIntervalAdded(int start, int end)
	{
		if (_eventsAreSuspended)
			return;
		if (_listManager == null)
			return;
		
		_listManager.fireIntervalAdded(start, end);
	}
	
	protected void fireIntervalRemoved(int start, int end)
	{
		if (_eventsAreSuspended)
			return;
		if (_listManager == null)
			return;
		
		_listManager.fireIntervalRemoved(start, end);
	}
	
	/**
	 * Sorts the caller's array in place before grouping it.
	 */
	protected void fireMultipleIntervalsRemoved(int[] indices)
	{
		if (indices == null || indices.length == 0)
			return;
		
		// Sort intervals in order
		Arrays.sort(indices);
		
		// Intervals are merged as much as possible and 
		// then fired as intervals
		int e1 = indices.length - 1;
		int s1 = e1;
		for (int i = indices.length - 1; i >= 0; i--)
		{
			// Check if the interval contains at 
			// most one element
			int diff = e1 - indices[i];
			if (diff <= 1)
				s1 = i;
			else
			{
				// if not, fire the interval
				// and start a new one
				fireIntervalRemoved(indices[s1], indices[e1]);
				e1 = i;
				s1 = i;
			}
		}
		
		fireIntervalRemoved(indices[s1], indices[e1]);
	}
	
	protected void fireContentsChanged(int index1, int index2)
	{
		if (_eventsAreSuspended)
			return;
		if (_listManager == null)
			return;
		
		_listManager.fireContentsChanged(index1, index2);
	}
	
	public long totalSize()
	{
		return _totalSize;
	}
	
	// ---------- Comparators ----------
	
	public void setPrimaryComparator(Comparator<EWFile> comparator)
	{
		_primaryComparator = comparator;
	}
	
	public void setSecondaryComparator(Comparator<EWFile> comparator)
	{
		_secondaryComparator = comparator; 
	}
	
	// ---------- Sorting ----------
	
	public void sort()
	{
		// Events stay suspended while the list is reordered, so listeners get only the single
		// contents-changed event for the full range fired below.
		_eventsAreSuspended = true;
		if (_secondaryComparator != null)
			Collections.sort(this, _secondaryComparator);
		else
			_LOG.fine("Secondary comparator not defined");

		// Collections.sort is stable, so sorting by the secondary comparator first and the primary
		// one last leaves the list in primary order, with ties kept in secondary order.
		if (_primaryComparator != null)
			Collections.sort(this, _primaryComparator);
		_eventsAreSuspended = false;
		
		
		// TODO: Update to fire multiple intervals
		if (_primaryComparator != null || _secondaryComparator != null)
			fireContentsChanged(0, size() - 1);
	}
	
	// ---------- Search/retrieval ----------
	
    public boolean containsExtension(String extension)
    {
        if(_extensionCounts == null)
            return false;
        extension = FileUtils.normalizeExtension(extension);
        // A key is present only while at least one file has that extension, because removeUpdate
        // drops entries whose count reaches zero.
        return _extensionCounts.get(extension) != null;
    }
    
    public boolean containsEncrypted()
    {
    	for (EWFile file : this)
    	{
    		if (file.isEncrypted())
    			return true;
    	}
    	
    	return false;
    }
    
    public boolean containsUnencrypted()
    {
    	for (EWFile file : this)
    	{
    		if (!file.isEncrypted())
    			return true;
    	}
    	
    	return false;
    }

	public EWFile findMatchingFile(String fullpath) {
		File query = new File(fullpath);
		for (EWFile file : this) {
			// File.equals compares abstract pathnames, so the query must spell the path the same
			// way the stored file does; the first match wins.
			if (query.equals(file.getFile()))
				return file;
		}
		
		return null;
	}

    public int getNumberOfExtensions()
    {
        if(_extensionCounts == null)
            return 0;
        return _extensionCounts.keySet().size();
    }
    
    public int getCountForExtension(String ext)
    {
        if(_extensionCounts == null)
            return 0;
        ext = FileUtils.normalizeExtension(ext);
        Counter c = _extensionCounts.get(ext);
        if(c == null)
            return 0;
        return c.get();
    }

    public int[] getIndicesForExtension(String extension)
    {
        if(_extensionCounts == null)
            return new int[0];
        extension = FileUtils.normalizeExtension(extension);
        Counter c = _extensionCounts.get(extension);
        if(c == null)
            return new int[0];

        // The counter gives the number of matching files
        int[] indices = new int[c.get()];
        int n = 0;
        for(int i = 0; i < this.size(); ++i)
        {
            if(FileUtils.hasExtension(this.get(i).getFile(), extension))
                indices[n++] = i;
        }
        return indices;
    }
    
    // ---------- Item manipulation ----------
    
    public boolean replace(EWFile original, EWFile altered)
    {
    	// Refuses when the original is not in the list or the replacement already is, which keeps
    	// the no-duplicates rule that set itself does not check.
    	if (!_fileSet.containsKey(original))
    		return false;
    	if (_fileSet.containsKey(altered))
    		return false;
    	
    	int index = indexOf(original);
    	set(index, altered);
    	_fileSet.remove(original);
    	_fileSet.put(altered, altered.getFile().length());
    	return true;
    }
    
	@Override
	public EWFile set(int index, EWFile element) 
	{
		 if (index > size() - 1)
	            throw new IndexOutOfBoundsException(
	                    "Index: "+index+", size: "+size());
		 
		EWFile oldElement = get(index);
		
		// Setting an equal element changes nothing and fires no event.
		if (oldElement.equals(element))
			return oldElement;
		
		super.set(index, element);
		long size = 0;
		if (_fileSet.containsKey(oldElement))
			size = _fileSet.remove(oldElement);
		removeUpdate(oldElement, size);
		_fileSet.put(element, element.getFile().length());
		addUpdate(element);
		
		fireContentsChanged(index, index);
		return oldElement;
	}

	public void add(int index, EWFile element) 
	{	
		// Duplicates are detected by equals against every key of the length map, and a rejected
		// element leaves the list, the summaries and the listeners untouched.
		if (containsKey(element))
			return;
		
		_fileSet.put(element, element.getFile().length());
		super.add(index, element);
		addUpdate(element);
		fireIntervalAdded(index, index);
	}

	public boolean add(EWFile element)
	{
		// Returns true only when the element was really inserted, since add(int, EWFile) ignores
		// duplicates without reporting it.
		int top = size();
		add(size(), element);
		if (top < size())
			return true;
		else
			return false;
	}
	
	public boolean addAll(int index, Collection<? extends EWFile> c)
	{
		int top = this.size();
		for (EWFile file: c)
		{
			// Inserts through add, so each file gets its size map entry, extension count and event;
			// a skipped duplicate does not move the insertion point.
			add(index + size() - top, file);
		}
		if (size() > top)
			return true;
		else
			return false;
	}
	
	public boolean addAll(Collection<? extends EWFile> c)
	{
		int top = this.size();
		for (EWFile file: c)
			add(file);
		
		if (top < size())
			return true;
		else
			return false;
	}
	
	private void addUpdate(EWFile element)
	{
		// The extension map is null before the first add and after clear, so it is created on
		// demand here.
		if (_extensionCounts == null)
			_extensionCounts = new HashMap<String, Counter>();
		String ext = FileUtils.getNormalizedExtension(element.getFile());
		Counter c = _extensionCounts.get(ext);

		// Counter is mutable, so an existing entry is incremented in place without putting it back
		// into the map.
		if(c == null)
			_extensionCounts.put(ext, new Counter(1));
		else
			c.increment();
		
		_totalSize += element.getFile().length();
	}

	public boolean contains(Object o) 
	{
		return super.contains(o);
	}
	
	public void clear()
	{
		_fileSet.clear();
		_extensionCounts = null;
		_totalSize = 0;
		// The last index is captured before clearing, since size() is zero afterwards.
		int i = size() - 1;
		super.clear();
		fireIntervalRemoved(0, i);
	}
	
	public EWFile remove(int index) 
	{
		EWFile element = super.remove(index);
		if (element == null)
			return null;
		
		// The stored length, not the file's current length, is what leaves the total.
		long size = _fileSet.remove(element);
		removeUpdate(element, size);
		fireIntervalRemoved(index, index);
		return element;
	}

	public boolean remove(Object o)
	{
		if (0 == this._fileSet.size())
			return false;
		EWFile element = (EWFile)o;
		if (!_fileSet.containsKey(element))
			return false;
		
		// indexOf finds the first element that equals the argument, which is the only one because
		// duplicates are never added.
		remove(indexOf(o));
		return true;
	}
	
	// Can't use the removeRange method, since we don't have guarantees that the
	// indices will be contiguous or in ascending order
	public boolean removeAll(int[] indices)
	{
		long start = System.nanoTime();
		int top = size();
		if (indices.length == 0)
			return false;
		
		// Sort intervals in order
		Arrays.sort(indices);
		
		// Intervals are merged as much as possible and 
		// then fired as intervals
		int e1 = indices[indices.length - 1];
		int s1 = e1;
		for (int i = indices.length - 1; i >= 0; i--)
		{
			int j = indices[i];
			
			if (j > size())
				_LOG.info(String.format("Index %d is outside the valid maximum (%d)", j, size()));
			
			EWFile old = super.remove(j);
			long size = _fileSet.remove(old);
			removeUpdate(old, size);
			
			// Check if the index extends the current interval
			int diff = s1 - j;
			if (diff <= 1)
				s1 = j;
			else
			{
				// if not, fire the interval
				// and start a new one
				fireIntervalRemoved(s1, e1);
				e1 = j;
				s1 = j;
			}
		}
		
		fireIntervalRemoved(s1, e1);
		
		long end = System.nanoTime();
		double duration = (end - start) / 1E9;
		_LOG.info(String.format("Time to remove %d files: %fs", indices.length, duration));
		
		if (size() < top)
			return true;
		else
			return false;
	}
	
	private void removeUpdate(EWFile element, long size)
	{
		// With no extension map (empty list) there is nothing to decrement, so the total is left
		// unchanged too.
		if (_extensionCounts == null)
			return;
		
		String ext = FileUtils.getNormalizedExtension(element.getFile());
		Counter c = _extensionCounts.get(ext);
		c.decrement();
		if (c.get() == 0)
		    _extensionCounts.remove(ext);

		_totalSize -= size;
	}

	public Object getElementAt(int index) 
	{
		return get(index);
	}

	public int getSize() 
	{
		return size();
	}
	
	private boolean containsKey(EWFile file)
	{
		for (EWFile test : _fileSet.keySet())
		{
			if (file.equals(test))
				return true;
		}
		
		return false;
	}

	// ---------- Inner classes ----------
	
	public enum SortOrder
	{
	    ASCENDING,
	    DESCENDING,
	    UNORDERED;
	}
	
	/**
	 * Holds a mutable count per extension so the map value can be changed without a re-put.
	 */
	class Counter
    {
	    private int _count = 0;
	    
	    public Counter(int count)
	    {
	        _count = count;
	    }
	    
	    public Counter()
	    {
	        this(0);
	    }
	    
	    public int get()
	    {
	        return _count;
	    }
	    
		public void increment()
	    {
	        ++_count;
	    }
	    
	    public void decrement()
	    {
	        --_count;
	    }
    }		
	
	// ---------- Data members ----------
	
	private HashMap<String, Counter> _extensionCounts = null;
	/**
	 * Maps each file to its length at insertion, so removals subtract the same amount that was
	 * added to the total.
	 */
	private HashMap<EWFile, Long> _fileSet = null;
	private ListDataSupport _listManager = null;
    private Comparator<EWFile> _primaryComparator = null;
    private Comparator<EWFile> _secondaryComparator = null;
	private long _totalSize;
	private static final Logger _LOG = Logger.getLogger("landelia.ui");
	/**
	 * When true, the interval-added, interval-removed and contents-changed fire methods return
	 * without notifying listeners.
	 */
	private volatile boolean _eventsAreSuspended = false;
}
