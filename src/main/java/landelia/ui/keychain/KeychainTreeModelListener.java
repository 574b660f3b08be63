package landelia.ui.keychain;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Listens to a keychain tree model. It is not Serializable, so it is not saved with the model.
 */
public class KeychainTreeModelListener implements TreeModelListener {

	/**
	 * Every callback is empty, so model events cause no work through this listener.
	 */
	public void treeNodesChanged(TreeModelEvent e) {
	}

	public void treeNodesInserted(TreeModelEvent e) {
	}

	public void treeNodesRemoved(TreeModelEvent e) {
	}

	public void treeStructureChanged(TreeModelEvent e) {
	}
}
