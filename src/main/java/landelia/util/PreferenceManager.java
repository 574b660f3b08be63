package landelia.util;

import landelia.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Wrapper to the java Preferences API.
 *
 * Provides access to a preference where default values are fetched from
 * a resource file if the user preferences don't contain an entry.
 */
public class PreferenceManager {
	//The logger for the preferences
	private static final Logger LOGGER=Logger.getLogger(PreferenceManager.class.getName());

	//The jar location of the encryption wizard defaults as a property resource
	private static final String DEFAULTS_CONFIG_PATH="config/preferences.cfg";
	/**
	 * This absolute path is resolved from the user root.
	 */
	private static final String PREFERENCES_PATH="/LANDELIA/EncryptionWizard";

  private static PreferenceManager singleton=null;

	/**
	 * Get a reference to the singleton preferences
	 *
	 * @return a preferences reference
	 */
	public static PreferenceManager getPreferences() {
      // Created on the first call; later calls return the same instance.
      if(singleton==null) {
			    singleton=new PreferenceManager();
        }
		return (singleton);
	}
	

  /**
   * Field initializers run before the constructor body, so the defaults are loaded and the node
   * opened before the old node is removed.
   */
  private final Map<String,Object> defaults = parseTokens(loadFromResource(DEFAULTS_CONFIG_PATH));
  private final Preferences jprefs=Preferences.userRoot().node(PREFERENCES_PATH);
  private Map<String,ArrayList<PreferenceChangeListener>> listeners;

    /**
     * Localize the java.util.prefs.Preferences
     */
	private PreferenceManager() {
		// Remove old LANDELIA prefs.
		try {
			// "/landelia" is absolute, so this removes the node directly under the user root, not one
			// under this manager's node.
			if (jprefs.nodeExists("/landelia")) {
				jprefs.node("/landelia").removeNode();
}
		}
		catch (BackingStoreException e) {
			LOGGER.warning("Could not test for older prefs due to backing store failure: " + e.getMessage());
		}
	}

	/**
	 * Parse a list of tokens and their values
	 *
	 * @param tokens the tokens
	 * @return a map of tokens and values 'casted' to Boolean, Integer or String
	 */
	private Map<String,Object> parseTokens(List<String> tokens) {
    if (tokens == null)
      return(new HashMap<String,Object>(0,1.0f));
    // Tokens alternate key and value.
    Map<String,Object> map = new HashMap<String,Object>(tokens.size()/2);
    String ttrue = Boolean.TRUE.toString();
    String tfalse = Boolean.FALSE.toString();

    //Process each entry
    for (int i = 0 ; i<tokens.size() ; i+=2) {
      //Get key & value
      String key = tokens.get(i);
      String val = tokens.get(i+1);
      Object obj;
      // Any case of true or false becomes a Boolean. Integer.decode also takes hex and octal:
      // "0x1F" is 31 and "010" is 8. Any other value is uppercased, so "yes" becomes "YES".
      if (val.equalsIgnoreCase(ttrue) || (val.equalsIgnoreCase(tfalse))) {
        obj=Boolean.valueOf(val);
      } else {
        try {
          obj=Integer.decode(val);
        } catch (NumberFormatException ex) {
          obj=val.toUpperCase();
        }
      }
			if (Constants.isDebug())
				System.err.format("pref loaded '%s' as '%s'\n", key, obj.toString());
	    // For a duplicate key, the later line overwrites the earlier one.
	    map.put(key, obj);
    }
		return(map);
	}

	/**
	 * Grab the defaults from a properties file (from the JAR)
	 *
	 * @param resource the resource jar
	 * @return a list of key value pairs
	 */
	private List<String> loadFromResource(String resource) {
    LOGGER.fine("Loading preferences from jar "+resource);
		URL url = SysUtils.getResource(resource);
    InputStream in = null;
    try {
      in = url.openStream();
    } catch (IOException x) {
      LOGGER.severe("loadFromResource fails:  " + x.getMessage());
    }
		return loadFromReader(new BufferedReader(new InputStreamReader(in)), resource);
	}

	/**
	 * Load the properties from a buffered reader
	 * 
	 * @param reader the buffered reader
	 * @param filename the filename which is used to create a reader
	 * @return a list of key to value pairs where the key and values are separated
	 * 		by an equals sign
	 */
	private List<String> loadFromReader(BufferedReader reader, String filename) {
    //Check the args
    if (reader == null) {
      String msg = String.format("loadFromReader on '%s' given a null reference",filename);
      LOGGER.severe(msg);
      throw new RuntimeException(msg);
    }

    //Load from the Reader
    List<String> values = new ArrayList<String>(32);
    try {
      String str;
      while ((str = reader.readLine()) != null) {
        // Ignore blank lines and comments
        if (str.length()==0 || str.charAt(0)=='#')
          continue;

        //Properties contain a single value and the value are separated by an equals sign
        String[] vals = str.split("=");
        // split drops trailing empty parts, so "a=" gives 1 part and "a=b=c" gives 3, and both
        // lines are ignored.
        if (vals.length == 2) {
          values.add(vals[0].trim());
          values.add(vals[1].trim());
        }
				else if (Constants.isDebug())
					System.err.println("IGNORED '"+filename+"' PREFERENCE LINE:  "+str);
      }
    } catch (IOException ex) {
      // On a read error, the pairs read so far are still returned.
      LOGGER.severe("Error while reading '"+filename+"' prefs:  " + ex.getMessage());
    }
    assert((values.size() % 2) == 0):"odd number of defaults tokens loaded";
    return(values);
	}

	/**
	 * Check to see if a default to a preference exists. Private so returns the
	 * preference object instead of a string so the caller can decide how to use
	 * the value.
	 *
	 * @param key the preference key
	 * @return the value as an Object
	 */
	private Object sane_get(String key) {
    Object rv = defaults.get(key);
    if (rv==null) {
			String msg = "Fetch for unknown preference '"+key+"'";
			LOGGER.severe(msg);
			// An Error passes through ordinary catch (Exception) blocks. Every key used must have
			// a default.
			throw new Error(msg);
    }
    return(rv);
	}

	/**
	 * Load a preference value as a String
	 *
	 * The user preference is checked and if it exist then it is returned.
	 * If no preference was found then a default is looked for and if present it is
	 * returned a a String.
	 * If no value could be found then an error is logged and thrown up.
	 *
	 * @param key the preference key
	 * @return the preference value or the defaulted value or throw an Error
	 */
	public String get(String key) {
    //Check the user's Perferences for the value:
    String val = jprefs.get(key, null);
    // The user's value is returned as stored; only default strings are uppercased.
    if (val!=null) {
      return(val);
    }
		return(sane_get(key).toString());
	}

	/**
	 * Get a boolean preference. Do not check string associations for true | false here
	 * 
	 * @param key the preference key
	 * @return the boolean from the preference (override) or the defaults.
	 */
	public boolean getAsBoolean(String key) {
    //Check the user's Perferences for the value. If we have a person preference then accept it.
    String val = jprefs.get(key, null);
    if (val!=null) {
      // Any value other than some case of "true" gives false without an error.
      return(Boolean.parseBoolean(val));
    }
		return(((Boolean)sane_get(key)).booleanValue());
	}

	/**
	 * Get an integer preference. Throws NumberFormatException if the user preference
	 * is not an integer.
	 *
	 * @param key the preference key
	 * @return the int from the preference (override) or the defaults.
	 */
	public int getAsInteger(String key) {
    //Check the user's Perferences for the value. If we have a person preference then accept it
    //even if it throws an exception.
    String val = jprefs.get(key, null);
    if (val!=null) {
      // parseInt takes decimal only, while defaults go through decode: a stored "0x10" throws
      // here, but a default "0x10" gives 16.
      return(Integer.parseInt(val));
    }
		return(((Integer)sane_get(key)).intValue());
	}

	/**
	 * Put a new preference setting
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void put(String key, String value) {
    // Store key value pair in the Perferences Map, or drop it if it equals the default.
    if (value.equals(defaults.get(key).toString())) {
      // If the key was stored, removing it fires an event with a null new value, which is replaced
      // by the default.
      jprefs.remove(key);
    } else {
			jprefs.put(key,value);
    }
	}

    /**
     * Add a PreferenceChangeListener which will be called when the Value for
     * the preference specified by the key changes.
     *
     * @param key the preference name
     * @param pcl the PreferenceChangeListener to be fired
     */
    public void addListener(String key, PreferenceChangeListener pcl) {
        ArrayList<PreferenceChangeListener> vect;
        // The single internal listener is registered on the first addListener call. Until then no
        // events are relayed.
        if (listeners==null) {
          //Add the fakery internal listener
          listeners = new HashMap<String,ArrayList<PreferenceChangeListener>>();
          jprefs.addPreferenceChangeListener(new EWPCL());
        }
        //Have we stored values with this key yet??
        if ((vect=listeners.get(key)) == null) {
          vect = new ArrayList<PreferenceChangeListener>();
          listeners.put(key, vect);
          assert(vect==listeners.get(key)):"list mismatch while registering listener";
        }

        //Now store this listener
        vect.add(pcl);
    }



    //Internal private class that listens to all events from the Preferences then
    //fires specific prefs events
    private class EWPCL implements java.util.prefs.PreferenceChangeListener {

      @SuppressWarnings("unchecked")
          public void preferenceChange(java.util.prefs.PreferenceChangeEvent e) {
        String key=e.getKey();
				if (Constants.isDebug())
          LOGGER.finest("preference "+key+" now "+e.getNewValue());

        // Keys with no listeners are ignored.
        ArrayList<PreferenceChangeListener> vect = listeners.get(key);
        //if there are no listeners to this value then we are finished here
        if (vect == null)
          return;

        //Grrrr - the defaults is an Object not a String, but we need a String value
				//for the unnatural prefenences event class
				String objval=defaults.get(key).toString();

				//Generate our safe PreferenceChangeEvent
				PreferenceChangeEvent pce = new PreferenceChangeEvent(objval, e);

        // Listeners get the same event in registration order. They are never removed.
        for(PreferenceChangeListener pcl : vect) {
          pcl.preferenceChange(pce);
        }
      }
    }
}
