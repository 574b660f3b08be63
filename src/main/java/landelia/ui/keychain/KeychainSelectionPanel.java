package landelia.ui.keychain;

import landelia.ui.wizards.KeyChooserTabPanel.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Shows a keychain in the key chooser. The user selects entries and presses the button, which
 * fires "keychain selected" with this panel as the source.
 */
public class KeychainSelectionPanel extends JPanel {
	private KeychainTree tree = null;
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	/**
	 * @param model is the keychain to show
	 * @param selection is SINGLE_CHOICE to allow one selected entry only
	 */
	public KeychainSelectionPanel(KeychainTreeModel model, SelectionCriteria selection) {
		super(new BorderLayout());
		tree = new KeychainTree(model);
		tree.setCellRenderer(new KeychainTreeCellRenderer());
		// Other criteria keep the tree's default mode, which lets several paths be selected.
		if (selection == SelectionCriteria.SINGLE_CHOICE) {
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		add(new JScrollPane(tree), BorderLayout.CENTER);

		JButton useButton = new JButton("Use Selected");
		useButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// One event is fired per press, with the panel as source, so listeners can call
				// getAddedObjects on it.
				ActionEvent ae = new ActionEvent(KeychainSelectionPanel.this, ActionEvent.ACTION_PERFORMED, "keychain selected");
				// Listeners run in the order they were added. They cannot be removed.
				for (ActionListener l : listeners) {
					l.actionPerformed(ae);
				}
			}
		});
		add(useButton, BorderLayout.SOUTH);
	}

	public void addActionListener(ActionListener al) {
		listeners.add(al);
	}

	/**
	 * @return the node objects of the selected entries
	 */
	public ArrayList<KeychainNodeObject> getAddedObjects() {
		ArrayList<KeychainNodeObject> objects = new ArrayList<KeychainNodeObject>();
		// getSelectionPaths returns null when nothing is selected, and the result is then an empty
		// list.
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				// Every selected node must be a KeychainTreeNode holding a KeychainNodeObject.
				// Anything else throws ClassCastException.
				objects.add((KeychainNodeObject)((KeychainTreeNode)path.getLastPathComponent()).getUserObject());
			}
		}
		return objects;
	}
}
