package landelia.ui;

import java.awt.Component;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

/**
 * Manages application global components.  Components added to this manager will be accessible from embedded objects.
 *
 */
public class ComponentManager extends HashMap<String, Component>
{
  /**
   * Created lazily by getManager, with no locking on the null check.
   */
  private static ComponentManager manager = null;
  
  /**
   * The log stream of this class
   */
  public final static Logger LOG = Logger.getLogger("landelia.util.ComponentManager");

  private ComponentManager() {}
  
  /**
   * Every caller gets the same instance, so components stored here are shared across the whole
   * application.
   */
  public static ComponentManager getManager() {
    if (manager == null) {
      manager = new ComponentManager();
    }

    return manager;
  }

  /**
   * Gets the global file chooser, creating it on first use.
   */
  public JFileChooser getGlobalFileChooser() {
    //Check to see if one has already been created, if so, simply return it.
    if (this.containsKey("Global File Chooser")) {
      return (JFileChooser) this.get("Global File Chooser");
    }
    
    JFileChooser chooser = new JFileChooser();
    
    // With a null directory, JFileChooser starts in the user's default directory.
    chooser.setCurrentDirectory(null);

    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(false);

    
    this.put("Global File Chooser", chooser);
    
    return chooser;
  }
}
