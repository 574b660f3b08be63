package landelia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 *  A class that stores values and notifies listeners when they change.
 *
 */
public class AudibleValues<V>
{
	private Object _source = null;
	/**
	 * Created on the first setValue. getValue treats the missing map as empty.
	 */
	private HashMap<String,V> _values = null;
	/**
	 * This is created by the first add call. Values set before any listener exists fire no events.
	 */
	private PropertyChangeSupport _support = null;


	public AudibleValues(Object source)
	{
		_source = source;
	}
	
	
	public V setValue(String name, V value)
	{
		if (null == _values)
			_values = new HashMap<String,V>();
		
		// HashMap accepts null names and values, so null can be stored explicitly. Null is also
		// what getValue returns for an unknown name.
		V oldValue = _values.put(name,value);
		
		// An event fires only when the value really changes: null to non-null, or non-equal
		// objects. For example, setting "x" to 5 twice fires once, on the first call if a listener
		// is already registered.
		if (_support != null)		
			if ((null == oldValue && null != value) || 
					(null != oldValue && !oldValue.equals(value)))
				_support.firePropertyChange(name,oldValue,value);

		return oldValue;
	}


	public V getValue(String name)
	{
		// getValue refuses a null name, although setValue will store one.
		if (null == name)
			throw new NullPointerException("Property name cannot be null");
	
		if (null == _values)
			return null;
	
		return _values.get(name);
	}


	public V getValue(String name, V defaultVal)
	{
		V value = getValue(name);
		
		// A name explicitly set to null also yields the default, not null.
		if (null == value)
			return defaultVal;
		
		return value;
	}


	/**
     * Adds a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     *
     * @param listener  The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
    	// The first listener fixes the event source for all later events.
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
