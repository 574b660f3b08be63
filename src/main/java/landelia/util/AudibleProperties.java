package landelia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Only setProperty notifies listeners. Changes made through put or other inherited Hashtable
 * mutators fire no events.
 */
@SuppressWarnings("serial")
public class AudibleProperties extends Properties
{
	private Object _source = null;
	/**
	 * This is created by the first addPropertyChangeListener call. Until then, setProperty fires
	 * nothing.
	 */
	private PropertyChangeSupport _support = null;


	/**
	 * The source is reported as the origin of every event. It is stored here and only used once
	 * support is created.
	 */
	public AudibleProperties(Object source)
	{
		_source = source;
	}
	
	
	public Object setProperty(String key, String value)
	{
		// Properties rejects null keys and values. A null oldValue therefore means the key was
		// new.
		String oldValue = (String)super.setProperty(key,value);
		
		if (_support != null)
		{
			// An event fires for a new key, or when the stored string actually changes. Setting
			// the same value again stays silent.
			if (oldValue == null && value != null)
				_support.firePropertyChange(key,oldValue,value);
			else if (!oldValue.equals(value))
				_support.firePropertyChange(key,oldValue,value);
		}

		// Returns the previous string, or null if the key was absent.
		return oldValue;
	}

	
	/**
     * Adds a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     *
     * @param listener  The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
    	if (_support == null)
			_support = new SwingPropertyChangeSupport(_source);

    	_support.addPropertyChangeListener(listener);
    }


	/**
     * Adds a PropertyChangeListener for a specific property.  The listener
     * will be invoked only when a call on firePropertyChange
     * names that specific property.
     *
     * @param propertyName The name of the property to listen on.
     * @param listener     The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
    	if (_support == null)
    		_support = new SwingPropertyChangeSupport(_source);
    		
    	_support.addPropertyChangeListener(propertyName,listener);
    }



    /**
     * Removes a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered
     * for all properties.
     *
     * @param listener  The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
    	// With no listener ever added there is nothing to remove.
    	if (_support == null)
    		return;
    	
    	_support.removePropertyChangeListener(listener);
    }



    /**
     * Removes a PropertyChangeListener for a specific property.
     *
     * @param propertyName  The name of the property that was listened on.
     * @param listener  The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(String propertyName,
                                             PropertyChangeListener listener)
    {
    	if (_support == null)
    		return;

    	_support.removePropertyChangeListener(propertyName,listener);
    }
}
