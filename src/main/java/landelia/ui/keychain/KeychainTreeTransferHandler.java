/*
 * Lets the keychain tree accept drops of certificate files and of dragged keychain nodes, and lets
 * nodes be dragged out of it. Swing calls canImport to validate a drop location, importData to
 * build or take the new node and insert it, createTransferable to hand over the selected node when
 * a drag starts, and exportDone afterwards, which removes the original node when the drag was a
 * move. Every insertion and removal goes through the KeychainTreeModel given to the constructor,
 * so the tree view is told of each change.
 */
package landelia.ui.keychain;

import landelia.ui.keychain.KeychainNodeObject.NodeType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Handles drag and drop operations on the keychain tree.
 */
public class KeychainTreeTransferHandler extends TransferHandler {

	private KeychainTreeModel treeModel = null;

	/**
	 * Flavor a dragged keychain node is offered in; canImport and importData compare the
	 * transferable's flavors against it.
	 */
	private DataFlavor objectFlavor = null;
	private DataFlavor fileFlavor = null;

	/** application logger. */
	public final static Logger LOG = 
		Logger.getLogger("landelia.ui.Keychain.KeychainTreeTransferHandler");

	/**
	 * Create a TransferHandler that can deal with dropping files and
	 * keychain nodes onto the tree.
	 */
	public KeychainTreeTransferHandler (KeychainTreeModel treeModel) {
		this.treeModel = treeModel;
		objectFlavor = new DataFlavor (KeychainTreeNode.class, "application/octet-stream; class=<landelia.ui.Keychain.KeychainTreeNode;");
		fileFlavor = DataFlavor.javaFileListFlavor;

	}
	
	@Override
	public int getSourceActions (JComponent c) {
		// Nodes may be copied or moved; when Swing reports MOVE, exportDone removes the original.
		return COPY_OR_MOVE;
	}

	@Override
	public boolean importData (TransferHandler.TransferSupport support) {
		// Repeating the checks means importData refuses anything canImport refuses, including any
		// transfer that is not a drop.
		if (!canImport(support)) {
			return false;
		}

		KeychainTree tree = (KeychainTree)support.getComponent();
		JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
		TreePath parentPath = dl.getPath(); 
		int childIndex = dl.getChildIndex();
		KeychainTreeNode parentNode = (KeychainTreeNode)parentPath.getLastPathComponent();
		KeychainTreeNode childNode = null;

		Transferable t = support.getTransferable();
		// File lists are tested before node flavors, so a transferable offering both is handled as
		// files.
		if (support.isDataFlavorSupported(fileFlavor)) {
			// File has been dragged into the KeyStore.  Create a new
			// KeychainCert object and use that as the New Node for the Keychain Tree.
			LOG.fine("Adding a file to the tree");
			List<File> data = null;

			// Grab the files from the clipboard
			try {
				data = (List<File>)t.getTransferData(fileFlavor);
			}
			catch (UnsupportedFlavorException e) {
				JOptionPane.showMessageDialog(tree, 
						"The data type of the item is not supported for pasting into this keychain.",
						"Keychain Paste Error", 
						JOptionPane.ERROR_MESSAGE);
				LOG.warning(e.getMessage());
				return false;
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(tree, 
						"Error while reading in the data from the clipboard.",
						"Keychain Paste Error", 
						JOptionPane.ERROR_MESSAGE);
				LOG.warning(e.getMessage());
				return false;
			}

			// Each file becomes its own node inserted at the same index, so later files land ahead
			// of earlier ones: dropping files A then B at index 2 leaves B at 2 and A at 3.
			for (File file : data) {
				FileInputStream certFileStream = null;
				try {
					certFileStream = new FileInputStream(file);
					// Open the file and parse the certificate
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509"); 
					X509Certificate fileCert = (X509Certificate)certFactory.generateCertificate(certFileStream);
					LOG.info("Loaded certificate from " + file);
					// Create the certificate node, named after the subject's CN
					
					String certPrincipalName = fileCert.getSubjectX500Principal().getName();
					String certName = null;
					// The subject name is comma separated; each part starting with CN= is cut
					// after its three-character prefix, and as the loop never stops early the last
					// CN wins. A subject of CN=Alice,O=Org names the node Alice; with no CN it is
					// named Unknown.
					String[] names = certPrincipalName.split(",");
					for (String name : names) {
						if (name.startsWith("CN=")) {
							certName = name.substring(3);
						}
					}
					if (certName == null) {
						childNode = new KeychainTreeNode(new KeychainCert(fileCert, "Unknown"));
					}
					else {
						childNode = new KeychainTreeNode(new KeychainCert(fileCert, certName));
					}
				}
				catch (Exception e) {
					// Any failure to open or parse a file ends the import with false; nodes
					// already inserted for earlier files in the list stay in the tree.
					LOG.warning("Error: " + e);
					JOptionPane.showMessageDialog(tree, 
							"Could not read chosen file.  The file may not be an X509 certificate file or could be corrupted.",
							"Read Error", 
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				finally {
					try {
						certFileStream.close();
					}
					catch (Exception e) {
						// Failures while closing the file are ignored.
					}
				}
				// A child index of -1 means the drop landed on the parent itself rather than
				// between its children, so the node is appended: a parent with three children
				// receives it at index 3.
				if (childIndex != -1) {
					treeModel.insertNodeInto(childNode, parentNode, childIndex);
				}
				else {
					treeModel.insertNodeInto(childNode, parentNode, parentNode.getChildCount());
				}
				tree.scrollPathToVisible(new TreePath(childNode.getPath()));
			}
		}
		else if (support.isDataFlavorSupported(objectFlavor)) {
			LOG.fine("Adding a treeNode to the tree");
			KeychainTreeNode sourceNode = null;
			try {
				sourceNode = (KeychainTreeNode)t.getTransferData(objectFlavor);
			}
			catch (UnsupportedFlavorException e) {
				JOptionPane.showMessageDialog(tree, 
						"The data type of the item is not supported for pasting into this keychain.",
						"Keychain Paste Error", 
						JOptionPane.ERROR_MESSAGE);
				LOG.warning(e.getMessage());
				return false;
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(tree, 
						"Error while reading in the data from the clipboard.",
						"Keychain Paste Error", 
						JOptionPane.ERROR_MESSAGE);
				LOG.warning(e.getMessage());
				return false;
			}
			if (childIndex != -1) {
				treeModel.insertNodeInto(sourceNode, parentNode, childIndex);
			}
			else {
				treeModel.insertNodeInto(sourceNode, parentNode, parentNode.getChildCount());
			}
			tree.scrollPathToVisible(new TreePath(sourceNode.getPath()));
		}
		else {
			// Can't deal with this data at all, can't import.
			// canImport() should have taken care of this, but you can
			// prevent it here just in case.
			return false;
		}
		
		return true;
	}

	@Override 
	public boolean canImport(TransferHandler.TransferSupport support) {
		// Only accept if it's a drop
		if(!support.isDrop()) {
			return false;
		}

		// Display the drop cursor
		support.setShowDropLocation(true);

		// Only accept in certain places
		JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
		TreePath path = dl.getPath();
		KeychainTreeNode parentNode = (KeychainTreeNode)path.getLastPathComponent();

		// Don't allow dropping anywhere other than on a parent folder
		if (!parentNode.getAllowsChildren()) {
			return false;
		}

		if (support.isDataFlavorSupported(fileFlavor)) {
			// A file drop only ever yields certificate nodes, so the parent must accept CERT
			// children.
			if (!parentNode.getAllowsChild(NodeType.CERT)) {
				return false;
			}			
		}
		else if (support.isDataFlavorSupported(objectFlavor)) {
			KeychainTreeNode sourceNode = null;
			try {
				sourceNode = (KeychainTreeNode)support.getTransferable().getTransferData(objectFlavor);
			}
			catch (IOException e) {
				return false;
			}
			catch (UnsupportedFlavorException ufe) {
				return false;
			}
			// Rejects dropping a node onto itself or one of its descendants, since the path from
			// the root to the drop parent then contains the source node. Dragging group G onto its
			// child H gives the path root, G, H, which contains G, so the drop is refused.
			TreeNode[] destNodes = parentNode.getPath();
			for (TreeNode destNode : destNodes) {
				if (sourceNode.equals(destNode)) {
					return false;
				}
			}
			DataFlavor[] df = support.getDataFlavors();
			for (DataFlavor dataFlavor : df) {
				if (dataFlavor.equals(objectFlavor)) {
					String name = dataFlavor.getHumanPresentableName();
					// DataFlavor.equals does not compare human-presentable names, so a source
					// flavor can match objectFlavor while its name carries extra text. The text
					// after type= is read as a NodeType name: a name ending in type=PASSPHRASE
					// allows the drop only where the parent accepts passphrases. A matching flavor
					// without type= adds no restriction.
					int typeIdx = name.indexOf("type=");
					if (typeIdx > -1) {
						String type = name.substring(typeIdx+5, name.length());
						if (!parentNode.getAllowsChild(NodeType.valueOf(type))) {
							return false;
						}
					}
				}
			}
		}
		else {
			// Can't deal with this data at all, can't import.
			return false;
		}

		return true;
	}

	@Override
	public Transferable createTransferable (JComponent c) {

		// The selected node is itself the Transferable, so the node object is what gets exported;
		// this returns null when nothing is selected.
		KeychainTree keychainTree = (KeychainTree)c;
		return (KeychainTreeNode)keychainTree.getLastSelectedPathComponent();
	}

	@Override
	protected void exportDone (JComponent c, Transferable data, int action) {
		super.exportDone(c, data, action);
		// Only a MOVE removes the exported node from its old parent; a COPY leaves the original in
		// place.
		if (action == TransferHandler.MOVE) {
			treeModel.removeNodeFromParent((KeychainTreeNode)data);
		}
	}

}
