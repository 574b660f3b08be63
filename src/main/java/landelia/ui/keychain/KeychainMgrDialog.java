package landelia.ui.keychain;

import landelia.io.WzdEntry;
import landelia.io.WzdOutputStream;
import landelia.io.WzdTransformer;
import landelia.ui.keychain.action.KeychainTreeCopyAction;
import landelia.ui.keychain.action.KeychainTreeCutAction;
import landelia.ui.keychain.action.KeychainTreeDeleteAction;
import landelia.ui.keychain.action.KeychainTreePasteAction;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.ui.wizards.DeleteFilePanel;
import landelia.ui.wizards.EncryptConfigWizard;
import landelia.util.FileUtils;
import landelia.util.desktop.ClipboardUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * KeychainMgrDialog provides the UI for managing a user's keychain. The user
 * can add, delete and make changes to items in the keychain as well as choose
 * how to sort the tree nodes.
 */
public class KeychainMgrDialog extends JDialog implements ActionListener {

	private JFrame parentFrame = null;
	
	private KeychainTree treeView = null;

	private KeychainTreeModel treeModel = null;

	private JMenuItem groupMenu = null;

	private JMenuItem personMenu = null;

	private JMenuItem certMenu = null;

	private JMenuItem passphraseMenu = null;
	
	private JMenuItem networkMenu = null;
	
	private JMenuItem computerMenu = null;
	
	private JMenuItem websiteMenu = null;
	
	private JMenuItem usernameMenu = null;

	private JMenuItem deleteMenu = null;

	private JMenuItem editToolMenu = null;
	
	private JMenuItem findMenu = null;
	
	private JMenuItem findNextMenu = null;
	
	private JMenuItem findPrevMenu = null;
	
	private JMenuItem saveMenu = null;
	
	private JMenuItem saveAsMenu = null;
	
	private JMenuItem exportMenu = null;
	
	/** an internal state flag. This flag is true if uncommitted changes exist */
	private boolean dirtyFlag = false;
	
	/** The last default Save file */
	private File defaultSaveFile = null;
	
	/** The current string we are searching for */
	private String currentFind = null;
	
	/** An internal flag used while searching for the previous node. If the
	 * stopFound flag is true then we are searching for a node before the given
	 * node and trying to figure out where the given node is.
	 */
	private boolean stopFound = false;
	
	/** Reference to the logger for this class */
	public static final Logger LOG =
		Logger.getLogger("landelia.ui.keychain.KeychainMgrPanel");
	
	/**
	 * Creates a new KeychainMgrDialog to allow the user to manage the
	 * given Keychain file
	 * @param parentFrame is the parent Frame for this dialog
	 * @param model the KeychainTreeModel to display
	 * @param wzkFile is the file that the user has selected to manage.
	 */
	public KeychainMgrDialog(JFrame parentFrame, KeychainTreeModel model,
	    File wzkFile)
	{
		super(parentFrame, false);
		this.parentFrame = parentFrame;
		treeModel = model;
		defaultSaveFile = wzkFile;
		
		setLayout(new BorderLayout());
		
		// Create the tree in the dialog
		treeView = new KeychainTree(treeModel);
		// In-place editing is turned off, so every change goes through the dialogs in
		// actionPerformed, and those dialogs set the dirty flag.
		treeView.setEditable(false);
		ToolTipManager.sharedInstance().registerComponent(treeView);

		KeychainTreeSelectionListener listener = new
			KeychainTreeSelectionListener(this);
		// Single selection is required because every action works on getSelectionPath(), which is
		// one path.
		treeView.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeView.addTreeSelectionListener(listener);
		KeychainTreeCellRenderer treeRend = new KeychainTreeCellRenderer();
		treeView.setCellRenderer(treeRend);
		treeModel.addTreeModelListener(new KeychainTreeModelListener());
		treeView.setMinimumSize(new Dimension(100, 100));
		// Drag and drop goes through the same model as the menu actions. ON_OR_INSERT lets a drop
		// land either on a node or between nodes.
		treeView.setTransferHandler(new KeychainTreeTransferHandler(model));

		treeView.setDragEnabled(true);
		treeView.setDropMode(DropMode.ON_OR_INSERT);

		treeView.addMouseListener(new KeychainTreePopupListener(this));
		
		// This must run after treeView exists, because it installs entries into the tree's own
		// input and action maps.
		createKeyBindings();

		// Add the tree and set up the menu bar
		add(new JScrollPane(treeView));
		setJMenuBar(createMenuBar());
		
		// The title uses the model's string form, and the same string is used as the default save
		// and export name.
		setTitle(treeModel.toString() + " Keychain");
		setLocationRelativeTo(parentFrame);
		setMinimumSize(new Dimension(300,300));

	}
	
	/**
	 * Creates the menu bar to be displayed for the dialog
	 * @return the menu bar for the panel
	 */
	private JMenuBar createMenuBar() {
		JMenuBar menuBar;
		JMenu fileMenu, orgMenu, sortMenu, editMenu, techMenu, keysMenu;

		menuBar = new JMenuBar();

		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);
		
		saveMenu = new JMenuItem("Save");
		saveMenu.setAccelerator(KeyStroke.getKeyStroke("S"));
		saveMenu.setActionCommand("save");
		saveMenu.addActionListener(this);
		fileMenu.add(saveMenu);
		
		saveAsMenu = new JMenuItem("Save As");
		saveAsMenu.setActionCommand("saveas");
		saveAsMenu.addActionListener(this);
		fileMenu.add(saveAsMenu);
		
		exportMenu = new JMenuItem("Export");
		exportMenu.setAccelerator(KeyStroke.getKeyStroke("X"));
		exportMenu.setActionCommand("export");
		exportMenu.addActionListener(this);
		fileMenu.add(exportMenu);
		
		editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(editMenu);
		
		editToolMenu = new JMenuItem("Edit");
		// Items start disabled. The selection listener turns them on through the enable methods
		// according to the node that is selected.
		editToolMenu.setAccelerator(KeyStroke.getKeyStroke("E"));
		editToolMenu.setActionCommand("edit");
		editToolMenu.addActionListener(this);
		editToolMenu.setEnabled(false);
		editMenu.add(editToolMenu);
		
		findMenu = new JMenuItem("Find");
		findMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
			ActionEvent.CTRL_MASK));
		findMenu.setActionCommand("find");
		findMenu.addActionListener(this);
		findMenu.setEnabled(true);
		editMenu.add(findMenu);
		
		findNextMenu = new JMenuItem("Find Next");
		findNextMenu.setAccelerator(KeyStroke.getKeyStroke("F3"));
		findNextMenu.setActionCommand("findNext");
		findNextMenu.addActionListener(this);
		findNextMenu.setEnabled(true);
		editMenu.add(findNextMenu);
		
		findPrevMenu = new JMenuItem("Find Previous");
		findPrevMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,
			ActionEvent.SHIFT_MASK));
		findPrevMenu.setActionCommand("findPrev");
		findPrevMenu.addActionListener(this);
		findPrevMenu.setEnabled(true);
		editMenu.add(findPrevMenu);
		
		sortMenu = new JMenu("Sort");
		editMenu.add(sortMenu);
		
		JMenuItem sortAlphaMenu = new JMenuItem("Alphabetical");
		sortAlphaMenu.setAccelerator(KeyStroke.getKeyStroke("l"));
		sortAlphaMenu.setActionCommand("sortAlpha");
		sortAlphaMenu.addActionListener(this);
		sortAlphaMenu.setEnabled(true);
		sortMenu.add(sortAlphaMenu);

		JMenuItem sortTypeMenu = new JMenuItem("Type");
		sortTypeMenu.setAccelerator(KeyStroke.getKeyStroke("t"));
		sortTypeMenu.setActionCommand("sortType");
		sortTypeMenu.addActionListener(this);
		sortTypeMenu.setEnabled(true);
		sortMenu.add(sortTypeMenu);
		
		deleteMenu = new JMenuItem("Delete");
		deleteMenu.setAccelerator(KeyStroke.getKeyStroke("DELETE"));
		deleteMenu.setActionCommand("delete");
		deleteMenu.addActionListener(this);
		deleteMenu.setEnabled(false);
		editMenu.add(deleteMenu);
		
		orgMenu = new JMenu("Organizational");
		orgMenu.setMnemonic(KeyEvent.VK_O);
		menuBar.add(orgMenu);

		groupMenu = new JMenuItem("Add Group");
		groupMenu.setAccelerator(KeyStroke.getKeyStroke("G"));
		groupMenu.setActionCommand("group");
		groupMenu.addActionListener(this);
		orgMenu.add(groupMenu);
		
		personMenu = new JMenuItem("Add Person");
		personMenu.setAccelerator(KeyStroke.getKeyStroke("P"));
		personMenu.setActionCommand("person");
		personMenu.addActionListener(this);
		orgMenu.add(personMenu);

		techMenu = new JMenu("Technical");
		techMenu.setMnemonic(KeyEvent.VK_T);
		menuBar.add(techMenu);

		networkMenu = new JMenuItem("Add Network Account");
		networkMenu.setAccelerator(KeyStroke.getKeyStroke("N"));
		networkMenu.setActionCommand("network");
		networkMenu.addActionListener(this);
		techMenu.add(networkMenu);
		
		computerMenu = new JMenuItem("Add Computer Account");
		computerMenu.setAccelerator(KeyStroke.getKeyStroke("O"));
		computerMenu.setActionCommand("computer");
		computerMenu.addActionListener(this);
		techMenu.add(computerMenu);
		
		websiteMenu = new JMenuItem("Add Website Account");
		websiteMenu.setAccelerator(KeyStroke.getKeyStroke("W"));
		websiteMenu.setActionCommand("website");
		websiteMenu.addActionListener(this);
		techMenu.add(websiteMenu);
		
		usernameMenu = new JMenuItem("Add Username");
		usernameMenu.setAccelerator(KeyStroke.getKeyStroke("U"));
		usernameMenu.setActionCommand("username");
		usernameMenu.addActionListener(this);
		usernameMenu.setEnabled(false);
		techMenu.add(usernameMenu);

		keysMenu = new JMenu("Key");
		keysMenu.setMnemonic(KeyEvent.VK_K);
		menuBar.add(keysMenu);

		certMenu = new JMenuItem("Add Public Certificate");
		certMenu.setAccelerator(KeyStroke.getKeyStroke("C"));
		certMenu.setActionCommand("cert");
		certMenu.addActionListener(this);
		certMenu.setEnabled(false);
		keysMenu.add(certMenu);

		passphraseMenu = new JMenuItem("Add Passphrase");
		passphraseMenu.setAccelerator(KeyStroke.getKeyStroke("A"));
		passphraseMenu.setActionCommand("passphrase");
		passphraseMenu.addActionListener(this);
		passphraseMenu.setEnabled(false);
		keysMenu.add(passphraseMenu);


		return menuBar;
	}
	
	/**
	 * Internal method to set up the key bindings for the KeychainTree
	 */
	private void createKeyBindings() {
		// These bindings use the tree's focused-component input map. They work only while the tree
		// has keyboard focus.
		InputMap im = treeView.getInputMap();
		
		// Add the desired key bindings for copy, paste and cut
		// Ctrl-C, Ctrl-INSERT, COPY
		im.put(KeyStroke.getKeyStroke("ctrl C"), "copy");
		im.put(KeyStroke.getKeyStroke("COPY"), "copy");
		im.put(KeyStroke.getKeyStroke("ctrl INSERT"), "copy");
		
		// Ctrl-X, Shift-Delete, CUT
		im.put(KeyStroke.getKeyStroke("ctrl X"), "cut");
		im.put(KeyStroke.getKeyStroke("CUT"), "cut");
		im.put(KeyStroke.getKeyStroke("shift DELETE"), "cut");
		
		// Ctrl-V, PASTE, Shift-Insert
		im.put(KeyStroke.getKeyStroke("ctrl V"), "paste");
		im.put(KeyStroke.getKeyStroke("PASTE"), "paste");
		im.put(KeyStroke.getKeyStroke("shift INSERT"), "paste");
		
		// Bind the delete key to the delete action as well
		im.put(KeyStroke.getKeyStroke("DELETE"), "delete");
		
		ActionMap am = treeView.getActionMap();
		am.put("copy", new KeychainTreeCopyAction());
		am.put("cut", new KeychainTreeCutAction(this));
		am.put("paste", new KeychainTreePasteAction(this));
		am.put("delete", new KeychainTreeDeleteAction(this));
	}
	
	/**
	 * Determines whether or not to allow the user to add new Groups.
	 * @param enabled true if the user can add a group.
	 */
	public void enableGroupMenu(boolean enabled) {
		groupMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not to allow the user to add networks and 
	 * network settings
	 * @param enabled is true if the user should be able to add networks
	 */
	public void enableNetworkMenu(boolean enabled) {
		networkMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not to allow the user to add a Website
	 * @param enabled is true if the user should be able to add websites
	 */
	public void enableWebsiteMenu(boolean enabled) {
		websiteMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not to allow the user to add a computer account
	 * to their keychain.
	 * @param enabled is true if the user should be able to add computer
	 * accounts
	 */
	public void enableComputerMenu(boolean enabled) {
		computerMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not to allow the user to add a person to their
	 * keychain.
	 * @param enabled is true if the user should be able to add persons
	 * or is false otherwise.
	 */
	public void enablePersonMenu(boolean enabled) {
		personMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not to allow the user to add a username
	 * @param enabled is true if the user should be able to add usernames
	 */
	public void enableUsernameMenu(boolean enabled) {
		usernameMenu.setEnabled(enabled);
	}

	/**
	 * Determines whether or not to allow the user to add a public certificate
	 * @param enabled is true if the user should be able to add certificates
	 * or is false otherwise.
	 */
	public void enableCertMenu(boolean enabled) {
		certMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not to allow the user to add a passphrase
	 * @param enabled is true if the user should be able to add passphrases
	 * or is false otherwise.
	 */
	public void enablePassphraseMenu(boolean enabled) {
		passphraseMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not the user should be able to delete the currently
	 * selected item.
	 * @param enabled is true if the user can delete the item, false otherwise
	 */
	public void enableDeleteMenu(boolean enabled) {
		deleteMenu.setEnabled(enabled);
	}
	
	/**
	 * Determines whether or not the user is allowed to edit a node
	 * @param enabled is true if the user should be allowed to edit the selection
	 */
	public void enableEditMenu(boolean enabled) {
		editToolMenu.setEnabled(enabled);
	}

	/**
	 * Adds an object to the currently selected node and calls the treeModel to
	 * insert the item so it displays properly.
	 * @param obj is the object to insert as a node into the tree
	 */
	private void addObject(KeychainNodeObject obj) {

		KeychainTreeNode parent = null;

		TreePath parentPath = treeView.getSelectionPath();

		// Determine where we want to add the object
		if (parentPath == null) {
			parent = (KeychainTreeNode)treeModel.getRoot();
		}
		else {
			parent = (KeychainTreeNode)parentPath.getLastPathComponent();
		}

		addObject(parent, obj);
	}
	
	/**
	 * Adds and sorts the object as a child node of the given parent node
	 * @param parent is the parent node
	 * @param obj is the object to add to that node
	 */
	private void addObject(KeychainTreeNode parent, 
	  KeychainNodeObject obj) {
		KeychainTreeNode childNode = new KeychainTreeNode(obj);

		// Maintain the sort order of the tree
		if (parent.getChildCount() != 0) {
			int i, insert = parent.getChildCount();
			// Find the first child that sorts after the new object under the
			// last sort method and insert before it, otherwise append.
			for (i = 0; i < parent.getChildCount(); i++) {
				KeychainTreeNode childNode2 = 
					(KeychainTreeNode)parent.getChildAt(i);
				KeychainNodeObject childObj =
					(KeychainNodeObject)childNode2.getUserObject();
				// Anything other than NODE_TYPE, including no sort chosen yet, falls back to a
				// case-insensitive sort by display name.
				if (treeModel.getLastSort() ==
					KeychainTreeModel.SortMethod.NODE_TYPE) {
					if (obj.getNodeType().compareTo(
					    childObj.getNodeType()) < 0) {
						insert = i;
						break;
					}
				}
				else {
					if (obj.toString().compareToIgnoreCase(
					    childObj.toString()) < 0) {
						insert = i;
						break;
					}
				}
			}

			// Insert the node at a location that is equivalent to the users
			// last sort method.
			treeModel.insertNodeInto(childNode, parent, insert);
		}
		else {
			// The parent has no children yet
			treeModel.insertNodeInto(childNode, parent, 0);
		}
		
		// Scroll to the added child
		treeView.scrollPathToVisible(new TreePath(childNode.getPath()));
		
		dirtyFlag = true;
	}
	
	/**
	 * Shows an input dialog to allow the user to enter a Group Name
	 * @param title is the title of the dialog
	 * @return the new Group name that was entered or null if the
	 * user canceled the operation.
	 */
	private String getGroupEntry(String title) {
		return JOptionPane.showInputDialog(this, "Group Name", title,
			JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Shows an input dialog to allow the user to enter a Network Name
	 * @return the new Network name that was entered or null if the
	 * user canceled the operation.
	 */
	private String getNetworkEntry() {
		return JOptionPane.showInputDialog(this, "Network Name", "Network",
			JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Shows the JOptionPane.showInputDialog to allow the user to get a Computer
	 * name from the user
	 * @return the new computer name, or null if the operation was canceled
	 */
	private String getComputerEntry() {
		return JOptionPane.showInputDialog(this, "Computer Name",
			"Computer", JOptionPane.PLAIN_MESSAGE);
	}
	
	/**
	 * Shows the KeychainWebsiteDialog to allow the user to add a new location
	 * @return the new KeychainWebsite that was entered and completed by the
	 * user.
	 */
	private KeychainWebsite getWebsiteEntry() {
		return getWebsiteEntry(null, null);
	}
	
	/**
	 * Shows the KeychainWebsiteDialog to allow the user to add a new location
	 * @return the new KeychainWebsite that was entered and completed by the
	 * user.
	 */
	private KeychainWebsite getWebsiteEntry(String name, String url) {
		KeychainWebsiteDialog dlg = new KeychainWebsiteDialog(parentFrame, 
			this, name, url);
		boolean status = dlg.getExitStatus();
		if (status == true) {
			return new KeychainWebsite(dlg.getSiteName(), dlg.getUrl());
		}
		else return null;
	}

	/**
	 * Shows the KeychainPersonDialog to allow the user to get person information
	 * @return the KeychainPerson that was entered and committed or null 
	 * if the user canceled the entry.
	 */
	private KeychainPerson getPersonEntry() {
		return getPersonEntry(null, null, null, null);
	}
	
	/**
	 * Shows the KeychainPersonDialog to allow the user to get person information
	 * @return the KeychainPerson that was entered and committed or null 
	 * if the user canceled the entry.
	 */
	private KeychainPerson getPersonEntry(String name, String organization, 
		String phone, String email) {
		KeychainPersonDialog dlg = new KeychainPersonDialog(parentFrame, this,
			name, organization, phone, email);
		boolean status = dlg.getExitStatus();
		if (status == true) {
			return new KeychainPerson(dlg.getName(), dlg.getOrganization(), 
				dlg.getPhoneNumber(), dlg.getEmailAddress());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Shows an Entry dialog for the user to enter a username
	 * @return the username created by the user or null if the user canceled
	 * the operation
	 */
	private String getUsernameEntry() {
		return JOptionPane.showInputDialog(this, "Enter Username", "Username",
			JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Shows an input dialog to add a new Passphrase to the group
	 * @return the new Keychain Passphrase or null if 
	 * the user canceled the operation.
	 */
	private KeychainPassphrase getPassphraseEntry()
	{
		String entry = JOptionPane.showInputDialog(this, "Enter passphrase",
			"Passphrase", JOptionPane.PLAIN_MESSAGE);
		if (entry != null) {
			KeychainPassphrase pw = new KeychainPassphrase(entry);
			return pw;
		}
		else {
			return null;
		}
	}

	/**
	 * Shows the Keychain PKI dialog and loads the CAC/PIV card if needed
	 * @return the new KeychainCert that the user added from their key or null
	 * if there was a problem getting one.
	 */
	private KeychainCert getCertificateEntry()
	{

		KeychainPKIDialog dlg = new KeychainPKIDialog(this.parentFrame, this);
		// The dialog's exit status chooses the certificate source. "smartcard" and "file" are
		// handled. Any other value, and any failure, returns null.
		String keyStyle = dlg.getExitStatus();
		if (keyStyle.equals("smartcard")) {
			LOG.info("Getting CAC/PIV key");
			try {
				
				SmartCardDialog scDlg = new SmartCardDialog(this.parentFrame);
				if (scDlg.showSmartCardDialog() == SmartCardDialog.OK) {
					Certificate cert = scDlg.getCertificate();
					String chainName = scDlg.getAlias();
					return new KeychainCert(cert, chainName);
				}
			}
			catch (Exception ex) {
				LOG.warning("Caught " + ex);
			}
			
		}
		else if (keyStyle.equals("file")) {
			// Load the certificate from a file instead of a CAC/PIV card

			LOG.info("Using file key for decryption");
			JFileChooser fc = new JFileChooser(new File("."));
			fc.setFileFilter(new FileFilter() {
				// Unreadable entries are hidden. Readable directories stay visible so the user can
				// browse. Files are listed only when their normalized extension is "cer" or
				// "x509".
				public boolean accept(File f) {
					if (!f.canRead()) {
						return false;
					}
					if (f.isDirectory() && f.canRead()) {
						return true;
					}
					String ext = FileUtils.getNormalizedExtension(f);
					if (ext.equals("cer")) {
						return true;
					}
					
					if (ext.equals("x509")) {
						return true;
					}

					return false;
				}

				public String getDescription() {
					return "X509 Certificates (*.cer, *.x509)";
				}
			});

			File selectedFile = null;
			// Any result other than APPROVE_OPTION means no file was chosen.
			if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(this.parentFrame)) {
				selectedFile = fc.getSelectedFile();
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.finest("Selected file was " + selectedFile);
				}
			}
			else {
				LOG.finest("No file was selected");
			}
			if (selectedFile != null) {
				
				// Load the certificate from the file
				InputStream in = null;
				try {
					in = new FileInputStream(selectedFile);
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					X509Certificate cert = 
						(X509Certificate)certFactory.generateCertificate(in);
					LOG.info("Loaded certificate from " + selectedFile);
					String subj = cert.getSubjectX500Principal().getName();
					// The subject name is split on commas and the text after any component
					// beginning "CN=" is used as the chain name. For "CN=Jo,O=Org", the name is
					// "Jo". When there are several CN components, the last one wins. A comma
					// inside a CN value cuts the name short at that comma.
					String[] components = subj.split(",");
					String chainName = null;
					for (String str : components) {
						if (str.startsWith("CN=")) {
							chainName = str.substring(3);
						}
					}
										
					// Use the common name as the chain name when there is one
					if (chainName == null) {
						return new KeychainCert(cert);
					}
					else {
						return new KeychainCert(cert, chainName);
					}
				}
				catch (Exception ex) {
					LOG.warning("Error: " + ex);
				}
				finally {
					try {
						// If the FileInputStream constructor threw, in is still null. The catch
						// below then absorbs the NullPointerException that close throws here.
						in.close();
					}
					catch (Exception e2) {
						// Ignore failures while closing the certificate file
					}
				}
			}
		}

		return null;
	}

	/**
	 * Handles the events from the the Keychain dialog's menu Items
	 * @param e is the descriptor for the selected menu item
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (command.equals("group")) {
			String name = getGroupEntry("Add Group");
			if (name != null) {
				addObject(new KeychainGroup(name, false));
			}
		}
		else if (command.equals("network")) {
			String name = getNetworkEntry();
			if (name != null) {
				addObject(new KeychainNetwork(name));
			}
		}
		else if (command.equals("website")) {
			KeychainWebsite website = getWebsiteEntry();
			if (website != null) {
				addObject(website);
			}
		}
		else if (command.equals("computer")) {
			String computerName = getComputerEntry();
			if (computerName != null) {
				addObject(new KeychainComputer(computerName));
			}
		}
		else if (command.equals("person")) {
			KeychainPerson person = getPersonEntry();
			if (person != null) {
				addObject(person);
			}
		}
		else if (command.equals("username")) {
			String username = getUsernameEntry();
			if (username != null) {
				addObject(new KeychainUsername(username));
			}
		}
		else if (command.equals("passphrase")) {
			KeychainPassphrase entry = getPassphraseEntry();
			if (entry != null) {
				addObject(entry);
			}

		}
		else if (command.equals("cert")) {
			KeychainCert cert = getCertificateEntry();
			if (cert != null) {
				addObject(cert);
			}
		}
		else if (command.equals("delete")) {
			TreePath selPath = treeView.getSelectionPath();
			if (selPath != null) {
				KeychainTreeNode node =
					(KeychainTreeNode)selPath.getLastPathComponent();
				// Removing the root is refused. Every other node is removed together with its
				// whole subtree.
				if (node.equals(treeModel.getRoot()) == true) {
					JOptionPane.showMessageDialog(this,
						"Cannot remove the Keychain root",
						"Illegal Action",
						JOptionPane.ERROR_MESSAGE);
				}
				else {
					treeModel.removeNodeFromParent(node);
					dirtyFlag = true;
				}
			}
		}
		else if (command.equals("edit")) {
			TreePath selPath = treeView.getSelectionPath();
			if (selPath != null) {
				KeychainTreeNode node =
					(KeychainTreeNode)selPath.getLastPathComponent();
				KeychainNodeObject obj =
					(KeychainNodeObject)node.getUserObject();
				switch(obj.getNodeType()) {
				case GROUP:
					String name = getGroupEntry("Edit Group");
					if (name != null) {
						// Renaming the root node renames the keychain, so the
						//  new name must be valid. Child groups may be renamed freely.
						if (node.equals(treeModel.getRoot()) == true) {
							// Make sure that it's OK to rename the keychain
							KeychainManager mgr = KeychainManager.getKeychainManager();
							boolean validName = mgr.isValidKeychainName(name);
							if (validName) {
								String oldChainName = 
									((KeychainGroup)obj).getGroupName();
								((KeychainGroup)obj).setGroupName(name);
								treeModel.nodeChanged(node);
								dirtyFlag = true;
								mgr.changeKeychainName(oldChainName, name);
							}
							else {
								// Tell the user that they can't rename it
								JOptionPane.showMessageDialog(parentFrame, "Unable to change Keychain name. Name is already in use.");
							}
						}
						else {
							((KeychainGroup)obj).setGroupName(name);
							treeModel.nodeChanged(node);
							dirtyFlag = true;
						}
					}
					break;
				case NETWORK:
					String network = getNetworkEntry();
					if (network != null) {
						((KeychainNetwork)obj).setNetworkName(network);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				case WEBSITE:
					// Website, person, passphrase and certificate edits replace the node's user
					// object with a new instance. Group, network, computer and username edits
					// change the existing object in place. In both cases nodeChanged must follow
					// so the tree repaints.
					KeychainWebsite site = (KeychainWebsite)obj;
					KeychainWebsite changedSite =
						getWebsiteEntry(site.getSiteName(), site.getSiteURL());
					if (changedSite != null) {
						node.setUserObject(changedSite);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				case COMPUTER:
					String computerName = getComputerEntry();
					if (computerName != null) {
						((KeychainComputer)obj).setComputerName(computerName);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				case PERSON:
					KeychainPerson person = (KeychainPerson)obj;
					KeychainPerson changedPerson =
						getPersonEntry(person.getPersonName(),
							person.getOrganization(), person.getPhoneNumber(),
							person.getEmailAddress());
					if (changedPerson != null) {
						node.setUserObject(changedPerson);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				case USERNAME:
					String username = getUsernameEntry();
					if (username != null) {
						((KeychainUsername)obj).setUsername(username);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				case PASSPHRASE:
					KeychainPassphrase passphrase = getPassphraseEntry();
					if (passphrase != null) {
						node.setUserObject(passphrase);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				case CERT:
					KeychainCert cert = getCertificateEntry();
					if (cert != null) {
						node.setUserObject(cert);
						treeModel.nodeChanged(node);
						dirtyFlag = true;
					}
					break;
				default:
					break;
				}
			}
		}
		else if (command.equals("find")) {
			// If the dialog is cancelled, currentFind becomes null and that null is passed on to
			// the search.
			currentFind = (String)JOptionPane.showInputDialog(this,
				"Enter search text", "Find", JOptionPane.PLAIN_MESSAGE,
				null, null, currentFind);
			// Start at the root of the tree and search the entire thing.
			searchNext((KeychainTreeNode)treeModel.getRoot(), currentFind);
		}
		else if (command.equals("findNext")) {
			// Find Next and Find Previous reuse the last search text. They prompt for text only
			// when no search has been made yet.
			if (currentFind == null) {
				currentFind = (String)JOptionPane.showInputDialog(this,
					"Enter search text", "Find", JOptionPane.PLAIN_MESSAGE,
					null, null, "");
			}
			// Start at the root when nothing is selected
			TreePath selPath = treeView.getSelectionPath();
			KeychainTreeNode node = (selPath == null)
				? (KeychainTreeNode)treeModel.getRoot()
				: (KeychainTreeNode)selPath.getLastPathComponent();
			searchNext(node, currentFind);
		}
		else if (command.equals("findPrev")) {
			if (currentFind == null) {
				currentFind = (String)JOptionPane.showInputDialog(this,
					"Enter search text", "Find", JOptionPane.PLAIN_MESSAGE,
					null, null, "");
			}
			// Start at the root when nothing is selected
			TreePath selPath = treeView.getSelectionPath();
			KeychainTreeNode node = (selPath == null)
				? (KeychainTreeNode)treeModel.getRoot()
				: (KeychainTreeNode)selPath.getLastPathComponent();
			searchPrev(node, currentFind);
		}
		else if (command.equals("sortAlpha")) {
			// The sort choice is recorded after sorting so that later additions in addObject keep
			// the same order.
			sortAlphabet((KeychainTreeNode)treeModel.getRoot());
			treeModel.setLastSort(KeychainTreeModel.SortMethod.ALPHABET);
			this.validate();
		}
		else if (command.equals("sortType")) {
			sortType((KeychainTreeNode)treeModel.getRoot());
			treeModel.setLastSort(KeychainTreeModel.SortMethod.NODE_TYPE);
			this.validate();
		}
		else if (command.equals("save")) {
			LOG.finest("Saving file using defaults.");
			saveTreeModel();
		}
		else if (command.equals("saveas")) {
			// Save As discards the stored default keys and the default file. saveTreeModel then
			// asks for both a new file and new keys.
			LOG.finest("Clearing default keys.");
			treeModel.clearPasswords();
			treeModel.clearPublicKeys();
			defaultSaveFile = null;
			saveTreeModel();
		}
		else if (command.equals("export")) {
			exportTreeModel();
		}
		else if (command.equals("cut")) {
			// Remove the selected node from the model and put it in the clip board
			TreePath selPath = treeView.getSelectionPath();
			KeychainTreeNode node = null; 
			if (selPath != null) {
				node = (KeychainTreeNode)selPath.getLastPathComponent();
				// Allow cutting unless it is the root node
				if (!treeModel.getRoot().equals(node)) {
					treeModel.removeNodeFromParent(node);
					dirtyFlag = true;
					ClipboardUtil.getClipboard().setContents(node, treeView);
					LOG.info("Tree node copied to clipboard.");
				}
				else {
					JOptionPane.showMessageDialog(treeView, 
						"Cannot cut the root node.", "Cut Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (command.equals("copy")) {
			// Copy the selected node into the clip board
			KeychainTreeNode node = (KeychainTreeNode)treeView.getLastSelectedPathComponent();
			ClipboardUtil.getClipboard().setContents(node, treeView);
			LOG.info("Tree node copied to clipboard.");
		}
		else if (command.equals("paste")) {
			// Paste the transfer
			KeychainTreeNode node = (KeychainTreeNode)treeView.getLastSelectedPathComponent();
			// With nothing selected, the paste goes to the root.
			if (node == null) {
				node = (KeychainTreeNode)treeModel.getRoot();
			}
			
			Clipboard cb = ClipboardUtil.getClipboard();
			// Check the cb to see if it contains the correct data flavor
			DataFlavor[] flavors = cb.getAvailableDataFlavors(); 
			
			// The MIME string must match the flavor that the clipboard contents advertise,
			// character for character. If either side is changed, pastes are rejected as an
			// unrecognized format.
			DataFlavor keychainFlavor =
				new DataFlavor(KeychainTreeNode.class,
				"application/octet-stream; class=<landelia.ui.Keychain.KeychainTreeNode;");
			boolean matches = false; 
			for (DataFlavor f : flavors) { 
				if (f.equals(keychainFlavor)) { 
					matches = true; 
					break; 
				} 
			} 
			if (!matches) {
				// Error, bad match, not a Keychain node to paste
				JOptionPane.showMessageDialog(treeView,
					"Data in the clipboard is not in a recognized format.",
					"Incorrect Format", JOptionPane.ERROR_MESSAGE);
				LOG.warning("No matching flavor for pasting to the tree.");
			}
			else {
				// Perform the paste.
				KeychainTreeNode newNode = null;
				try {
					newNode = (KeychainTreeNode)cb.getData(keychainFlavor);
				}
				catch (UnsupportedFlavorException e1) {
					JOptionPane.showMessageDialog(treeView, 
						"Data in the clipboard is not in a recognized format.",
						"Incorrect Format", JOptionPane.ERROR_MESSAGE);
					LOG.warning("Unsupported flavor for pasting to the tree: " +
						e1.getMessage());
				}
				catch (IOException e1) {
					JOptionPane.showMessageDialog(treeView,
						"Error reading data from the clipboard.", "Read Error",
						JOptionPane.ERROR_MESSAGE);
					LOG.warning("Error reading data while pasting to the tree: " +
						e1.getMessage());
				}
				
				// Nothing to paste if the clipboard data could not be read
				if (newNode == null) {
					return;
				}
				
				// Parent and child type rules live in getAllowsChild. A pasted node is appended as
				// the last child without re-sorting.
				if (node.getAllowsChild(newNode)) {
					// Allow pasting if the item is allowed to be a child
					treeModel.insertNodeInto(newNode, node,
						node.getChildCount());
					dirtyFlag = true;
					// Scroll to the inserted node
					treeView.scrollPathToVisible(new TreePath(newNode.getPath()));
				}
				else {
					// Put up a dialog box that says why we can't paste
					KeychainNodeObject parentObj =
						(KeychainNodeObject)node.getUserObject();
					KeychainNodeObject childObj =
						(KeychainNodeObject)newNode.getUserObject();
					JOptionPane.showMessageDialog(treeView,
						"Cannot paste a " + childObj.getNodeType() +
						" into a " + parentObj.getNodeType(), "Illegal Paste",
						JOptionPane.ERROR_MESSAGE);
					LOG.warning("Illegal paste. Tried to paste a " +
						childObj.getNodeType() +
						" into a " + parentObj.getNodeType());
				}
			}
		}
	}
	
	/**
	 * Saves the tree model to the appropriate file
	 */
	public void saveTreeModel() {

		LOG.finest("Saving Keychain Wizard");

		// Get the file to save into from the user
		File fileToSave = null;
		// The save target comes from defaultSaveFile when one is set. Otherwise it is chosen in a
		// dialog and ".wzk" is appended if missing, so "mykeys" becomes "mykeys.wzk".
		String selectedFile = null;
		if (defaultSaveFile == null) {
			LOG.finest("No default file. Getting one from the user.");
			File defaultDir = new File("./" + treeModel.toString());
			JFileChooser fc = new JFileChooser(defaultDir);
			fc.setSelectedFile(defaultDir);
			fc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (!f.canRead()) {
						return false;
					}
					if (f.isDirectory() && f.canRead()) {
						return true;
					}
					String ext = FileUtils.getNormalizedExtension(f);
					if (ext.equals("wzk")) {
						return true;
					}

					return false;
				}

				public String getDescription() {
					return "EW Encrypted Keychain (*.wzk)";
				}
			});

			// Any result other than APPROVE_OPTION cancels the save before any keys are requested.
			if (JFileChooser.APPROVE_OPTION != fc.showSaveDialog(parentFrame))
				return;

			// Store the filename so we can save the data later.
			selectedFile =
				fc.getSelectedFile().getAbsolutePath();
			if (!selectedFile.endsWith(".wzk")) {
				selectedFile = selectedFile + ".wzk";
			}
			defaultSaveFile = new File(selectedFile);
			LOG.finest("Selected file was " + selectedFile);
		}
		else {
			LOG.finest("Using the default save file from previous save.");
			selectedFile = defaultSaveFile.getAbsolutePath();
		} 

		// Check for defaults on the keys. If there are none stored, divert
		//  the user to enter the keys.
		EncryptConfigWizard wzd = null;
		List<char[]> passwords = null;
		List<PublicKey> pubKeys = null;
		// The user is asked for keys only when the model holds neither default passwords nor
		// default public keys. Having a single stored key of either kind is enough to skip the
		// wizard.
		if (treeModel.getPublicKeys().size() == 0 &&
		    treeModel.getPasswords().size() == 0) {
			LOG.finest("No default keys. Obtaining them from user.");
			// Delete file always unavailable
			wzd = new EncryptConfigWizard(parentFrame, 
				DeleteFilePanel.DeleteFiles.NEVER);
			parentFrame.requestFocus();
			parentFrame.validate();
			// Ask the user for the keys
			boolean keyStatus = wzd.getEncryptSettings(false, false);

			// Exit if the user canceled the entry of keys
			if (keyStatus == false)
				return;

			passwords = wzd.getPasswords();
			pubKeys = wzd.getPubKeys();
			// Ask if the user wants to make these their default keys.
			int status = JOptionPane.showConfirmDialog(parentFrame,
				"Would you like to use the keys as the default keys for saving this file in the future?",
				"Option", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
			// If the user answers No, the keys are used for this save only. The next save will ask
			// for them again.
			if (status == JOptionPane.YES_OPTION) {
				// Store the keys in the model as the defaults
				for (char[] pass : passwords) {
					treeModel.addPassword(pass);
				}
				for (PublicKey pub : pubKeys) {
					treeModel.addPublicKey(pub);
				}
			}
		}
		else {
			// Default keys exist, use them to complete the transaction
			LOG.fine("Using default keys to save.");
			passwords = treeModel.getPasswords();
			pubKeys = treeModel.getPublicKeys();
		}
		
		fileToSave = new File(selectedFile);
		WzdTransformer transformer =
			new WzdTransformer(fileToSave,
			passwords.toArray(new char[][] {}),
			pubKeys.toArray(new PublicKey[] {}),
			false);

		WzdOutputStream out = transformer.createOutputStream();

		// Exit if the user or program canceled the operation or complete failure
		if ((out == null) || (transformer.isFailed()) ||
		    (transformer.getErrors().size() > 0)) {
			StringBuffer errors = new StringBuffer();
			if ((transformer.getErrors() != null) &&
			    (transformer.getErrors().size() > 0)) {
				errors.append("Errors:\n");
				for (String err : transformer.getErrors()) {
					errors.append("  ").append(err).append( "\n");
				}
			}
			if ((transformer.getWarnings() != null) &&
			    (transformer.getWarnings().size() > 0)) {
				errors.append("Warnings:\n");
				for (String w : transformer.getWarnings()) {
					errors.append("  ").append(w).append("\n");
				}
			}
			if (transformer.isFailed()) {
				StringBuffer msg =
					new StringBuffer("There was a problem saving the Keychain file " +
					fileToSave + "\n");
				if (errors.length() > 0) {
					msg.append(errors);
				}
				JOptionPane.showMessageDialog(parentFrame,
					msg.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
			}
			
			return;
		}

		// Determine the number of bytes to store for the size of the data
		int size = 0;
		
		// The model is serialized once into memory only to measure its byte length for the entry
		// header. It is serialized again below into the real stream. If this step fails, size
		// stays 0 and the save still carries on.
		ByteArrayOutputStream sizeBuffer = null;
		try {
			sizeBuffer = new ByteArrayOutputStream();
			// This in-memory stream is used only for its length. It is not written to the file.
			ObjectOutputStream sizeOut = new ObjectOutputStream(sizeBuffer);
			sizeOut.writeObject(treeModel);
			size = sizeBuffer.toByteArray().length;
		}
		catch (IOException e) {
			LOG.severe("Error while obtaining size of data.");
			JOptionPane.showMessageDialog(parentFrame,
				"Error determining size of data in keychain.", "Save Error",
				JOptionPane.ERROR_MESSAGE);
		}
		
		try {
			// The entry must be opened on the output stream before any object data is written to
			// it.
			WzdEntry entry = new WzdEntry(selectedFile, size, 0);
			out.newEntry(entry);
		} catch (IOException e) {
			LOG.severe("Unable to create WzdEntry in file: " + e.getMessage());
			LOG.severe("File: " + selectedFile);
			LOG.severe("Size: " + size);
			JOptionPane.showMessageDialog(parentFrame, 
			    "Error occured while saving keychain. Unable to create entry in file.", "Save Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Attempt to write the data out to the keychain file
		ObjectOutputStream objOut = null;
		boolean written = false;
		
		try {
			// Save the tree model to the file by making the file using the
			//  defaults determined above.
			objOut = new ObjectOutputStream(out);
			objOut.writeObject(treeModel);
			written = true;

			JOptionPane.showMessageDialog(parentFrame, 
				"Keychain successfully saved.");
		}
		catch (NotSerializableException nse) {
			LOG.finer("Unable to serialize all objects. " + nse.getMessage());
			JOptionPane.showMessageDialog(parentFrame, 
			    "Error occured while saving keychain.", "Save Error",
				JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException ee) {
			LOG.severe("Unable to save keychain to file. " + ee.getMessage());
			JOptionPane.showMessageDialog(parentFrame, 
			    "Error occured while saving keychain.", "Save Error",
				JOptionPane.ERROR_MESSAGE);
		}
		finally {
			// The dirty flag is cleared only when the keychain was written and the stream closes
			// without throwing.
			try {
				out.close();
				if (written)
					setDirtyFlag(false);
			}
			catch (IOException e2) {
				LOG.severe("Error while attempting to close wizard output stream.");
			}

			// Close the object stream if it was opened
			if (objOut != null ) {
				try {
					objOut.close();
				}
				catch (IOException e3) {
					LOG.severe("Error while attempting to close file");
				}
			}
		}
	}

	/**
	 * Exports the tree model to an XML file
	 */
	private void exportTreeModel() {
		// Get the file to save into from the user, always ask
		File defaultDir = new File("./" + treeModel.toString());
		JFileChooser fc = new JFileChooser(defaultDir);
		fc.setSelectedFile(defaultDir);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				if (!f.canRead()) {
					return false;
				}
				if (f.isDirectory() && f.canRead()) {
					return true;
				}
				// Every readable file is accepted, so the ".xml" in the description is not
				// enforced by this filter. The extension is added after the user picks a file.
				return true;
			}

			public String getDescription() {
				return "EW Exported Keychain (*.xml)";
			}
		});

		if (JFileChooser.APPROVE_OPTION != fc.showSaveDialog(parentFrame)) {
			return;
		}

		// Attempt to export to the file
		String exportedFile =
			fc.getSelectedFile().getAbsolutePath();
		// A file name that already ends in ".xml" is kept as it is. Any other name gets ".xml"
		// appended, so "keys" becomes "keys.xml" and "keys.txt" becomes "keys.txt.xml".
		if (!exportedFile.endsWith(".xml")) {
			exportedFile = exportedFile + ".xml";
		}

		LOG.finest("Selected file was " + exportedFile);

		File fileToSave = new File(exportedFile);

		if (fileToSave.exists()) {
			int status = JOptionPane.showConfirmDialog(this,
				"File exists. Would you like to overwrite?");
			// Closing the confirm dialog returns CLOSED_OPTION, which is not checked here. In that
			// case the export goes ahead and overwrites the file.
			if ((status == JOptionPane.NO_OPTION) ||
			    (status == JOptionPane.CANCEL_OPTION)) {
				return;
			}
		}

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileToSave));
			// The root's group name is written escaped as the name attribute of the keychain
			// element. The children are written below it at an indent of two spaces per level.
			KeychainTreeNode root = (KeychainTreeNode)treeModel.getRoot();
			KeychainGroup rootObj = (KeychainGroup)root.getUserObject();
			out.write("<keychain name=\"" + escapeXml(rootObj.getGroupName()) + "\">\n");
			for (int childIdx = 0; childIdx < root.getChildCount(); childIdx++) {
				KeychainTreeNode child = (KeychainTreeNode)root.getChildAt(childIdx);
				exportNode(child, out, "  ");
			}

			out.write("</keychain>");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports a node to an XML file
	 * @param node is the KeychainTreeNode to export
	 * @param out is the writer to write to
	 * @param indent is the amount to indent the node when writing it
	 * @throws IOException is thrown if a read/write error occurs
	 */
	private void exportNode(KeychainTreeNode node, BufferedWriter out,
	    String indent) throws IOException {
		// The opening tag is written without its closing ">". Whether the node has children
		// decides whether it ends as "/>" or as ">" followed by children and a close tag.
		// Username, passphrase and certificate are the exception: they are always written as
		// complete elements.
		KeychainNodeObject obj = (KeychainNodeObject)node.getUserObject();
		switch(obj.getNodeType()) {
		case GROUP:
			out.write(indent);
			out.write("<group name=\"");
			out.write(escapeXml(obj.toString()));
			out.write("\"");
			break;
		case NETWORK:
			out.write(indent);
			out.write("<network name=\"");
			out.write(escapeXml(obj.toString()));
			out.write("\"");
			break;
		case WEBSITE:
			out.write(indent);
			out.write("<website ");
			String siteName = ((KeychainWebsite)obj).getSiteName();
			if ((siteName != null) && (siteName.length() > 0)) {
				out.write("name=\"");
				out.write(escapeXml(siteName));
				out.write("\" ");
			}
			String url = ((KeychainWebsite)obj).getSiteURL();
			if ((url != null) && (url.length() > 0)) {
				out.write("url=\"");
				out.write(escapeXml(url));
				out.write("\"");
			}
			break;
		case COMPUTER:
			out.write(indent);
			out.write("<computer name=\"");
			out.write(escapeXml(obj.toString()));
			out.write("\"");
			break;
		case PERSON:
			out.write(indent);
			out.write("<person name=\"");
			out.write(escapeXml(((KeychainPerson)obj).getPersonName()));
			out.write("\"");
			String org = ((KeychainPerson)obj).getOrganization();
			if ((org != null) && (org.length() > 0)) {
				out.write(" org=\"");
				out.write(escapeXml(org));
				out.write("\"");
			}
			String phone = ((KeychainPerson)obj).getPhoneNumber();
			if ((phone != null) && (phone.length() > 0)) {
				out.write(" phone=\"");
				out.write(escapeXml(phone));
				out.write("\"");
			}
			String email = ((KeychainPerson)obj).getEmailAddress();
			if ((email != null) && (email.length() > 0)) {
				out.write(" email=\"");
				out.write(escapeXml(email));
				out.write("\"");
			}
			break;
		case USERNAME:
			out.write(indent);
			out.write("<username>");
			out.write(escapeXml(obj.toString()));
			out.write("</username>\n");
			break;
		case PASSPHRASE:
			out.write(indent);
			out.write("<passphrase>");
			// The passphrase is written out as plain text in the exported XML.
			out.write(escapeXml(String.valueOf(((KeychainPassphrase)obj).getPassphrase())));
			out.write("</passphrase>\n");
			break;
		case CERT:
			out.write(indent);
			out.write("<certificate>");
			out.write(escapeXml(obj.toString()));
			out.write("</certificate>\n");
			break;
		default:
			break;
		}

		// The close tags only cover the types whose opening tag was left open above. Username,
		// passphrase and certificate elements are already closed by the time this point is
		// reached.
		if (node.getChildCount() > 0) {
			out.write(">\n");
			for (int i = 0; i < node.getChildCount(); i++) {
				KeychainTreeNode child = (KeychainTreeNode)node.getChildAt(i);
				exportNode(child, out, indent + "  ");
			}
			out.write(indent);
			switch(obj.getNodeType()) {
			case GROUP:
				out.write("</group>\n");
				break;
			case NETWORK:
				out.write("</network>\n");
				break;
			case WEBSITE:
				out.write("</website>\n");
				break;
			case COMPUTER:
				out.write("</computer>\n");
				break;
			case PERSON:
				out.write("</person>\n");
				break;
			default:
				break;
			}
		}
		else {
			// These three types already wrote their own closing tag, so adding "/>" here would
			// produce malformed XML.
			if ((obj.getNodeType() != KeychainNodeObject.NodeType.USERNAME) &&
			    (obj.getNodeType() != KeychainNodeObject.NodeType.CERT) &&
			    (obj.getNodeType() != KeychainNodeObject.NodeType.PASSPHRASE)) {
				out.write("/>\n");
			}
		}
	}

	/**
	 * Escapes the XML special characters in the given text
	 * @param text is the text to escape, may be null
	 * @return the escaped text or null if the text was null
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand must be replaced first. Otherwise the entities produced by the later
		// replacements would be escaped again. For example, "a<b" becomes "a&lt;b" and not
		// "a&amp;lt;b". Apostrophes are left as they are, which is fine only because every
		// attribute is written inside double quotes.
		return text.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Searches for the next node with the search string last specified 
	 * in one of the Keychain lookup dialogs
	 * @param startNode is the node at which to start searching.
	 * @param searchString is the search string to search for.
	 */
	private void searchNext(KeychainTreeNode startNode, String searchString) {
		// Enumerate the children and search if none found, move up and try again
		Enumeration en = startNode.children();
		while (en.hasMoreElements()) {
			KeychainTreeNode node = (KeychainTreeNode)en.nextElement();
			boolean found = searchNode(node, searchString);
			if (found == true) {
				return;
			}
		}
		
		// Search all the next siblings and if none found then walk up the tree
		KeychainTreeNode parent = startNode;
		KeychainTreeNode sibling = null;
		do {
			// The scan begins at the ancestor, not at the original start node. This way each
			// level's later siblings are scanned in turn.
			sibling = parent;
			while ((sibling = (KeychainTreeNode)sibling.getNextSibling()) != null) {
				boolean found = searchNode(sibling, searchString);
				if (found) {
					return;
				}
			}
			parent = (KeychainTreeNode)parent.getParent();
		} while (parent != null);
		
		// No match found in the parents, search the entire tree, starting from the root
		//  and searchEnum for a node that matches. Return at the first match
		Enumeration searchEnum = ((KeychainTreeNode)treeModel.getRoot()).preorderEnumeration();
		while (searchEnum.hasMoreElements()) {
			KeychainTreeNode node = (KeychainTreeNode)searchEnum.nextElement();
			
			// Stop searching when we get to the original node
			if (node == startNode) {
				// Put up message stating no match found
				JOptionPane.showMessageDialog(this,
					"No match found.", "Find", JOptionPane.PLAIN_MESSAGE);
				break;
			}
			
			if (((KeychainNodeObject)node.getUserObject()).search(searchString)) {
				treeView.setSelectionPath(new TreePath(node.getPath()));
				break;
			}
		}
	}
	
	/**
	 * Searches the entire preorderEnumeration of the given node looking for
	 * a match based on the search string.
	 * @param node is the starting node
	 * @param searchString is the text to search for
	 * @return true if a match was found and the node is selected
	 */
	private boolean searchNode(KeychainTreeNode node, String searchString) {
		// preorderEnumeration includes the node itself, so the node is tested before its
		// descendants.
		Enumeration searchEnum = node.preorderEnumeration();
		while (searchEnum.hasMoreElements()) {
			KeychainTreeNode eleNode = (KeychainTreeNode)searchEnum.nextElement();
			if (((KeychainNodeObject)eleNode.getUserObject()).search(searchString)) {
				treeView.setSelectionPath(new TreePath(eleNode.getPath()));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches for the previous node with the search string last specified 
	 * in one of the Keychain lookup dialogs
	 * @param startNode is the node at which to start searching.
	 * @param searchString is the search string to search for.
	 */
	private void searchPrev(KeychainTreeNode startNode, String searchString) {
		// Search the previous siblings, then the parent, and move up and try again
		KeychainTreeNode parent = startNode;
		KeychainTreeNode sibling = null;
		do {
			// Each pass starts from the current ancestor, so the previous siblings of every level
			// are covered.
			sibling = parent;
			while ((sibling = (KeychainTreeNode)sibling.getPreviousSibling()) != null) {
				boolean found = searchPrevNode(sibling, searchString, startNode);
				if (found) {
					return;
				}
			}
			parent = (KeychainTreeNode)parent.getParent();
			if (parent != null) {
				// Check if the parent is a match
				KeychainNodeObject parentObj = 
					(KeychainNodeObject)parent.getUserObject();
				if (parentObj.search(searchString)) {
					treeView.setSelectionPath(new TreePath(parent.getPath()));
					return;
				}
				
			}
		} while (parent != null);
		
		// No match found walking up, search the entire tree backwards from the root
		if (parent == null) {
			// Searching up has ended, search backwards from the preorder enumeration.
			searchPrevNode((KeychainTreeNode)treeModel.getRoot(), searchString,
				startNode);
			// stopFound is set by searchPrevNode when the backward walk from the root reaches the
			// start node. If it is set here, that walk passed every node before the start node
			// without a match. The flag is reset so the next search starts clean. If a match was
			// found first, the flag is left as it was.
			if (stopFound) {
				JOptionPane.showMessageDialog(this,
					"No match found.", "Find", JOptionPane.PLAIN_MESSAGE);
				stopFound = false;
			}
		}
	}
	
	/**
	 * Internal method to perform a recursive search for the given node.
	 * @param node is the node to search
	 * @param searchFor is the string to search for
	 * @param stopNode is the node to search back to
	 * @return true if a match was found, false otherwise
	 */
	private boolean searchPrevNode(KeychainTreeNode node, String searchFor,
	    KeychainTreeNode stopNode) {

		// This recursion is a reverse preorder walk. Each child subtree is visited from the last
		// child to the first, and only after that is the node itself tested. The result is the
		// exact reverse of preorderEnumeration. For a root R with children A(A1, A2) and B, the
		// order is B, A2, A1, A, R.
		if (!node.isLeaf()) {
			// Start searching at the farthest right leaf
			KeychainTreeNode farthestRight = (KeychainTreeNode)node.getLastChild();
			while (farthestRight != null) { 
				// Recurse to get the leaf node to start searching at					
				boolean match = searchPrevNode(farthestRight, searchFor,
					stopNode);
				if (match == true) {
					return true;
				}
				else {
					// Stop once the stop node has been reached
					if (stopFound) {
						return false;
					}
				}
				farthestRight =
					(KeychainTreeNode)farthestRight.getPreviousSibling(); 
			} 
		}

		// If we're searching for a sibling or child of the stopNode then we first need
		//  to figure out where it is.
		if (stopNode == node) {
			stopFound = true;
			return false;
		}
		
		// Attempt to match this node
		boolean matched = ((KeychainNodeObject)node.getUserObject()).search(searchFor);
		if (matched) {
			treeView.setSelectionPath(new TreePath(node.getPath())); 
			return true; 
		}
		else {
			return false;
		}
	}

	
	/**
	 * Sorts the children of the given node and all their descendants
	 * alphabetically by their display names.
	 * @param node is the KeychainTreeNode to sort
	 */
	private void sortAlphabet(KeychainTreeNode node) {

		// Sort the children of the node
		//  Remember all the items that we remove from the tree so we
		//  can re-add them in the correct order and avoid messing up our
		//  loop
		KeychainTreeNode[] nodes = 
			new KeychainTreeNode[node.getChildCount()];

		//  Add all the children of the node into a temporary array so we can
		//  process them later. We have to keep track of insertion order
		//  later in the update.
		for (int childIdx = node.getChildCount()-1; childIdx >= 0; childIdx--) {
			nodes[childIdx] = (KeychainTreeNode)node.getChildAt(childIdx);
			treeModel.removeNodeFromParent(nodes[childIdx]);
		}

		//  Process the individual parts of the array and add them back into the tree
		for (int idx = 0; idx < nodes.length; idx++) {
			int insert = 0;
			KeychainNodeObject childObj =
				(KeychainNodeObject)nodes[idx].getUserObject();
			// Insert (Add) the child node into the tree based on the sort method
			for (int i = 0; i < node.getChildCount(); i++) {
				KeychainTreeNode childNode2 = 
					(KeychainTreeNode)node.getChildAt(i);
				KeychainNodeObject childObj2 =
					(KeychainNodeObject)childNode2.getUserObject();
				if (childObj.toString().compareToIgnoreCase(
					childObj2.toString()) < 0) {
					break;
				}
				insert++;
			}
			// Now do the actual insert to retain order of the array we removed
			treeModel.insertNodeInto(nodes[idx], node, insert);
		}

		// Sort the children of each child
		Enumeration en = node.children();
		while (en.hasMoreElements()) {
			KeychainTreeNode newNode = (KeychainTreeNode)en.nextElement();
			sortAlphabet(newNode);
		}
	}

	/**
	 * Sorts the entire tree by type of item.
	 * @param node is the KeychainTreeNode to sort by type
	 */
	private void sortType(KeychainTreeNode node) {
		// Sort the children of the node
		//  Remember all the items that we remove from the tree so we
		//  can re-add them in the correct order and avoid messing up our
		//  loop
		KeychainTreeNode[] nodes =
			new KeychainTreeNode[node.getChildCount()];

		//  Add all the children of the node into a temporary array so we can
		//  process them later. We have to keep track of insertion order
		//  later in the update.
		for (int childIdx = node.getChildCount()-1; childIdx >= 0; childIdx--) {
			nodes[childIdx] = (KeychainTreeNode)node.getChildAt(childIdx);
			treeModel.removeNodeFromParent(nodes[childIdx]);
		}

		//  Process the individual parts of the array and add them back into the tree
		for (int idx = 0; idx < nodes.length; idx++) {
			int insert = 0;
			KeychainNodeObject childObj =
				(KeychainNodeObject)nodes[idx].getUserObject();
			// Insert (Add) the child node into the tree based on the sort method
			for (int i = 0; i < node.getChildCount(); i++) {
				KeychainTreeNode childNode2 = 
					(KeychainTreeNode)node.getChildAt(i);
				KeychainNodeObject childObj2 =
					(KeychainNodeObject)childNode2.getUserObject();
				// Sort depending on the node type
				if (childObj.getNodeType().compareTo(
					childObj2.getNodeType()) < 0) {
					break;
				}
				insert++;
			}
			// Now do the actual insert to retain order of the array we removed
			treeModel.insertNodeInto(nodes[idx], node, insert);
		}

		// Sort the children of each child
		Enumeration en = node.children();
		while (en.hasMoreElements()) {
			KeychainTreeNode newNode = (KeychainTreeNode)en.nextElement();
			sortType(newNode);
		}
		
	}
	
	/**
	 * Sets the dirty flag to the given state 
	 * @param flag is the boolean value for the dirty flag
	 */
	public void setDirtyFlag(boolean flag) {
		dirtyFlag = flag;
	}
	
	/**
	 * @return true if uncommitted changes have been made to the tree model
	 * or false otherwise
	 */
	public boolean isDirty() {
		return dirtyFlag;
	}
	
}
