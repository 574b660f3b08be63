package landelia.util;

import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 *  A class that manages <code>Action</code>s by name. Use this
 *  <code>ActionManager</code> class to enable/disable actions or
 *  change their values through a single point of access.
 *
 */
public class ActionManager
{
	// The HashMap of ManagedActions
	private HashMap<String,ManagedAction> _actions;
	


	/**
	 *  Add an <code>Action</code> that should be managed.
	 *
	 *  @param  action  the <code>Action</code> to be managed
	 *  @throws IllegalArgumentException if an <code>Action</code> with the same
	 *      name (as retrieved by <code>getName</code>) already exists.
	 */
	public void addAction(Action action)
	{
		// Create the HashMap as necessary
		if (_actions == null)
			_actions = new HashMap<String,ManagedAction>();

		// The name comes from Action.NAME and is the only key used afterwards. A second action
		// with the same name, or a second one with no name (null key), is rejected.
		String name = (String)action.getValue(Action.NAME);
		if (_actions.containsKey(name))
			throw new IllegalArgumentException("An action named "+name+" is " +
					"already being managed");
		
		// The wrapper records the action's enabled state at the time it is added. resumeAll
		// restores that state if suspendAll has not been called since.
		_actions.put(name,new ManagedAction(action));
	}
	


	/**
	 *  Get the <code>Action</code> specified by <code>name</code>.
	 * 
	 *  @param  name  the name of the <code>Action</code> to get
	 *  @return the <code>Action</code>
	 *  @throws IllegalArgumentException if no <code>Action</code> with the given
	 *  name is currently being managed
	 */
	public Action getAction(String name)
	{
		// Every lookup below checks the name first. Without that check a missing name would fail
		// inside the map access instead of throwing IllegalArgumentException.
		ensureActionIsManaged(name);
		return _actions.get(name).getAction();			
	}
	


	/**
	 *  Set whether the <code>Action</code> specified by <code>name</code> is enabled.
	 *  This is just a wrapper around <code>Action.setEnabled</code>.
	 * 
	 *  @param  name  the name of the <code>Action</code>
	 *  @param  enabled  the enabled value to set
	 */
	public void setEnabled(String name, boolean enabled)
	{
		ensureActionIsManaged(name);
		_actions.get(name).getAction().setEnabled(enabled);
	}
	


	/**
	 *  Gets whether the <code>Action</code> specified by <code>name</code> is enabled.
	 *  This is just a wrapper around <code>Action.isEnabled</code>.
	 * 
	 *  @param  name  the name of the <code>Action</code>
	 */
	 public boolean isEnabled(String name)
	 {
		ensureActionIsManaged(name);
		return _actions.get(name).getAction().isEnabled();
	 }



	/**
	 *  Determines if the given <code>Action</code> is being managed
	 *
	 *  @param  name  the name of the <code>Action</code> to check
	 *  @return true if the <code>Action</code> is being managed
	 */
	public boolean isManaged(String name)
	{
		// The map is created lazily by addAction, so before the first add nothing is managed.
		if (_actions == null)
			return false;
		
		return _actions.containsKey(name);
	}



	/**
	 *  Determines if an action is being managed, and if not throws
	 *  an exception
	 *
	 *  @param  name  the name of the action we are interested in
	 *  @throws IllegalArgumentException if the action is not being managed
	 */
	private void ensureActionIsManaged(String name)
	{
		if (!isManaged(name))
			throw new IllegalArgumentException("Action \"" + name + "\" is not " +
					"being mananged");
	}
	
	
	/**
	 *  Set the accelerator key for the <code>Action</code> specified by <code>name</code>.
	 * 
	 *  @param  name         the name of the <code>Action</code>
	 *  @param  keyString    the <code>String</code> to use as the accelerator. @see KeyStroke
	 */
	public void setAccelerator(String name, String keyString)
	{
		ensureActionIsManaged(name);
		Action action = _actions.get(name).getAction();
		
		// KeyStroke.getKeyStroke parses strings like "control S" and returns null for text it
		// cannot parse. The accelerator is therefore never replaced with null.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(keyString);
		if (keyStroke == null)
			throw new IllegalArgumentException("Invalid keystroke string");
		
		action.putValue(Action.ACCELERATOR_KEY,keyStroke);
	}
	

	/**
	 *  Gets the accelerator key for the <code>Action</code> specified by <code>name</code>.
	 * 
	 *  @param  name         the name of the <code>Action</code>
	 *  @return  the accelerator key
	 */
	public KeyStroke getAccelerator(String name)
	{
		ensureActionIsManaged(name);
		
		// Returns null when no accelerator has been set.
		return (KeyStroke)_actions.get(name).getAction().getValue(Action.ACCELERATOR_KEY);
	}
	

	/**
	 *  Gets the accelerator key string for the <code>Action</code> specified by <code>name</code>.
	 * 
	 *  @param  name         the name of the <code>Action</code>
	 *  @return  the accelerator key
	 */
	public String getAcceleratorString(String name)
	{
		KeyStroke ks = getAccelerator(name);
		if (ks == null)
			return null;
		
		// Only the key code is converted, so modifiers are dropped. For example, "control S"
		// yields "S".
		return KeyEvent.getKeyText(ks.getKeyCode());
	}
	

	/**
	 *  Sets the mnemonic key for the <code>Action</code> specified by <code>name</code>.
	 * 
	 *  @param  name   the name of the <code>Action</code>
	 *  @param  key    the mnemonic key
	 */
	public void setMnemonic(String name, int key)
	{
		ensureActionIsManaged(name);
		
		Action action = _actions.get(name).getAction();
		// The int is autoboxed to Integer, which is the type getMnemonic casts back to. A mnemonic
		// stored under another type elsewhere would fail that cast.
		action.putValue(Action.MNEMONIC_KEY,key);
	}
	

	/**
	 *  Gets the mnemonic for the <code>Action</code> specified by <code>name</code>.
	 * 
	 *  @param  name   the name of the <code>Action</code>
	 *  @return  the mnemonic key code
	 */
	public int getMnemonic(String name)
	{
		ensureActionIsManaged(name);
		
		Action action = _actions.get(name).getAction();
		Integer key = (Integer)action.getValue(Action.MNEMONIC_KEY);

		// Returns -1 when no mnemonic has been set.
		return key == null ? -1 : key;
	}
	

	/**
	 *  Sets all of the actions being managed to be disabled while
	 *  remembering their previous state. This method is NOT 
	 *  implemented in a thread safe way.
	 */
	public void suspendAll()
	{
		if (_actions == null)
			return;

		// Each action saves its current state before being disabled. Calling suspendAll twice
		// without resumeAll saves the already-disabled state, so resumeAll then leaves every
		// action disabled.
		for (ManagedAction action : _actions.values())
			action.suspend();
	}

	
	/**
	 *  Sets all of the actions being managed to be as they were
	 *  before the last call to suspendAll(). This method is NOT 
	 *  implemented in a thread safe way.
	 */
	public void resumeAll()
	{
		if (_actions == null)
			return;

		// Restores the state saved by the latest suspend, or the state at addAction if none.
		// Changes made to an action while it was suspended are overwritten.
		for (ManagedAction action : _actions.values())
			action.resume();
	}

	
	/**
	 *  A class representing a managed <code>Action</code>
	 *
	 *  @see ActionManager
	 *
	 */
	protected class ManagedAction
	{
		private Action _action = null;
		private boolean _previousEnabledState = false;
				
		
		public ManagedAction(Action action)
		{
			if (action == null)
				throw new NullPointerException();
			
			_action = action;
			_previousEnabledState = _action.isEnabled();
		}

		
		public Action getAction()
		{
			return _action;
		}
		
	
		public void suspend()
		{
			_previousEnabledState = _action.isEnabled();
			_action.setEnabled(false);
		}
		
		
		public void resume()
		{
			_action.setEnabled(_previousEnabledState);
		}


		public boolean equals(ManagedAction action)
		{
			return _action.equals(action._action);
		}

	}
}
