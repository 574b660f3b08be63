package landelia.ui.keychain;

import landelia.ui.keychain.KeychainNodeObject.NodeType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the keychain tree. Its user object is always a KeychainNodeObject, which decides
 * what children the node takes. The node is its own Transferable for the clipboard and drag and
 * drop.
 */
public class KeychainTreeNode extends DefaultMutableTreeNode implements Transferable {
	private static final long serialVersionUID = 4518830652437619021L;

	public KeychainTreeNode(KeychainNodeObject obj) {
		// Whether the node takes children at all is taken here from the node object.
		super(obj, obj.allowsChildren());
	}

	/**
	 * @param child is the node that would be added
	 * @return true if this node may hold the child's node type
	 */
	public boolean getAllowsChild(KeychainTreeNode child) {
		// Throws ClassCastException if the child's user object is not a KeychainNodeObject.
		return getAllowsChild(((KeychainNodeObject)child.getUserObject()).getNodeType());
	}

	/**
	 * @param type is the node type that would be added
	 * @return true if this node may hold a child of the given type
	 */
	public boolean getAllowsChild(NodeType type) {
		KeychainNodeObject obj = (KeychainNodeObject)getUserObject();
		// Both tests must pass, so a node object that refuses children refuses every type.
		return obj.allowsChildren() && obj.allowsNodeType(type);
	}

	/**
	 * The flavor's name ends in "type=" and the node type, which the transfer handler reads.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		// A new flavor is built on each call from the node's current type.
		return new DataFlavor[] { new DataFlavor(KeychainTreeNode.class,
			"Keychain node; type=" + ((KeychainNodeObject)getUserObject()).getNodeType().name()) };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return getTransferDataFlavors()[0].equals(flavor);
	}

	/**
	 * The clipboard and drag and drop hand the receiver a serialized copy of the node, so a copy
	 * and paste leaves this node in place.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// The node itself is returned; no copy is made here.
		return this;
	}
}
