package landelia.ui.wizards;

import landelia.bean.ListedPassword;
import landelia.bean.ListedPublicKey;
import landelia.ui.ComponentManager;
import landelia.ui.DecoratedPanel;
import landelia.ui.GlassPanel;
import landelia.ui.filelist.FastList;
import landelia.ui.genpassword.GenPasswordPanel;
import landelia.ui.keychain.KeychainCert;
import landelia.ui.keychain.KeychainManager;
import landelia.ui.keychain.KeychainNodeObject;
import landelia.ui.keychain.KeychainPassphrase;
import landelia.ui.keychain.KeychainSelectionPanel;
import landelia.ui.smartcard.KeyStorePanel;
import landelia.ui.smartcard.SmartCardPanel;
import landelia.util.GuiUtils;
import landelia.util.Pkcs11EWProvider;
import landelia.util.PreferenceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The KeyChooserTabPanel is a JPanel that allows users to select encryption keys.
 * The user selects encryption keys using several methods: <br>
 * 1) Smart cards, such as Common Access Cards<br>
 * 2) Certificate files <br>
 * 3) User-generated Passwords<br>
 *
 */
public class KeyChooserTabPanel extends GlassPanel implements ActionListener
{
	public enum SelectionCriteria { SINGLE_CHOICE, MULTI_CHOICE }

	public static final int OK = 1;
	public static final int CANCEL = 2;

	private static final Logger LOG = Logger.getLogger("landelia.ui.PKIFilePanel");

	/***************** End Statics *****************/

	private int result = 0;

	private List<char[]> passwords = new LinkedList<char[]>();
	private List<Certificate> certificates = new LinkedList<>();

	private KeyPair cacKeyPair = null;
	private Pkcs11EWProvider provider = null;
	private KeyPair fileKeyPair = null;

	private DefaultListModel keyListModel = null;
	private JButton nextButton = null;
	private JButton cancelButton = null;
	private JButton removeButton = null;
	private JTabbedPane tabbedPane = null;
	private JComponent firstFocus = null;
	private SelectionCriteria selectionPreference = SelectionCriteria.MULTI_CHOICE;

	private KeyChooserTabPanel(SelectionCriteria selectionPreference)
	{
		this.selectionPreference = selectionPreference;
		init();
	}//end constructor


	/**************************************************
	 * Initializes the panel
	 **************************************************/
	private void init()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		//create the tabbed pane
		tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		add(tabbedPane);
		createTabs();

		add(Box.createRigidArea(new Dimension(0, 10)));

		/*
		 * If multiple keys are allowed, create the multi panels
		 */
		if(selectionPreference == SelectionCriteria.MULTI_CHOICE)
			addMultiPanel();

		add(Box.createRigidArea(new Dimension(0, 3)));

		//create a Panel to wrap next OR cancel buttons
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 8, 0));
		buttonPanel.setOpaque(false);

		//add stuff done above
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(buttonPanel);
		buttonBox.add(Box.createHorizontalGlue());
		add(buttonBox);

		//add cancel button
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				result = CANCEL;
				stopModal();
				setVisible(false);
			}}
		);
		buttonPanel.add(cancelButton);	

		/*
		 * Do not add next button if
		 * only a single key is allowed
		 */
		if(selectionPreference == SelectionCriteria.MULTI_CHOICE)
		{
			//add next button
			nextButton = new JButton("Next >>");
			nextButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					result = OK;

					// The result lists are filled only when Next is pressed, by copying from the
					// model. Removing an entry before then leaves no trace in passwords or
					// certificates.
					for(Object obj : keyListModel.toArray())
					{
						// The list holds only ListedPassword and ListedPublicKey elements, so
						// anything that is not a password is cast to ListedPublicKey. Adding a
						// third element type to keyListModel would throw ClassCastException here.
						if(obj.getClass().getName().equals("landelia.bean.ListedPassword"))
							passwords.add(((ListedPassword)obj).getPassphrase());

						else
							certificates.add(((ListedPublicKey)obj).getCertificate());
					}

					stopModal();
					setVisible(false);
				}}
			);

			nextButton.setEnabled(false);
			buttonPanel.add(nextButton);
		}

		/*
		 * Make sure the components stay the same size
		 */
		GuiUtils.fixMaxSize(buttonPanel);
		GuiUtils.fixMaxHeight(buttonBox);
	}//end init()


	/************************************************
	 * Adds the multi choice panel to this panel.
	 ************************************************/
	private void addMultiPanel()
	{
		final DecoratedPanel deco = new DecoratedPanel();
		deco.setLayout(new BorderLayout());
		deco.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		deco.setNote("Encryption Keys will appear here once added.");
		deco.setNoteVisible(true);
		add(deco);

		//set model
		keyListModel = new DefaultListModel();
		// The listener reads nextButton and removeButton, which are created after this method and
		// in init(). It depends on no element being added before both buttons exist.
		keyListModel.addListDataListener(new ListDataListener(){
			public void intervalAdded(ListDataEvent event)
			{
				nextButton.setEnabled(true);
				removeButton.setEnabled(true);
				deco.setNoteVisible(false);
			}

			public void intervalRemoved(ListDataEvent event)
			{
				// Next, Remove and the note only flip back once the last entry is gone. Removing
				// some of several entries leaves them unchanged.
				if(keyListModel.getSize() == 0)
				{
					nextButton.setEnabled(false);
					removeButton.setEnabled(false);
					deco.setNoteVisible(true);
				}
			}

			public void contentsChanged(ListDataEvent event)
			{}
		});

		//create a scrollable panel
		final FastList list = new FastList(keyListModel);
		list.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setOpaque(false);
		list.setBorder(BorderFactory.createEtchedBorder());

		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setMinimumSize(new Dimension(100, 70));
		deco.add(scrollPane, BorderLayout.CENTER);

		//create panel to hold remove button
		JPanel removePanel = new JPanel(new GridLayout(1, 0, 8, 0));
		removePanel.setOpaque(false);

		//create a box to hold removePanel
		Box removeBox = Box.createHorizontalBox();
		removeBox.add(Box.createHorizontalGlue());
		removeBox.add(removePanel);
		removeBox.add(Box.createHorizontalGlue());

		//set up the components
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(removeBox);

		//add the remove button
		removeButton = new JButton("Remove");
		removeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				//get selected values
				Object[] selectedValues = list.getSelectedValues();

				// removeElement drops the first equal element for each selected value. If two
				// selected entries are equal, the second pass removes another equal entry.
				for(Object o : selectedValues)
					keyListModel.removeElement(o);
			}}
		);

		//set up the components
		removePanel.add(removeButton);
		removeButton.setEnabled(false);
		GuiUtils.fixMaxSize(removePanel);
		add(Box.createRigidArea(new Dimension(0, 3)));
		add(new JSeparator());
	}//end addMultiPanel()


	/****************************************
	 * Factory method to create the
	 * KeyChooserTabPanel
	 ***************************************/
	public static KeyChooserTabPanel getKeyChooserTabPanel(SelectionCriteria selectionPreference)
	{
		KeyChooserTabPanel ret = null;
		String key = null;

		if(selectionPreference == SelectionCriteria.SINGLE_CHOICE)
			key = "decrypt_keychooser_panel";

		else
			key = "encrypt_keychooser_panel";

		// The panel is cached per mode, one for decrypt and one for encrypt. A reused instance
		// must have its state cleared so a previous run's keys are not returned.
		if(ComponentManager.getManager().containsKey(key))
		{
			ret = (KeyChooserTabPanel)ComponentManager.getManager().get(key);

			// resetTabs runs before the lists are cleared, so the rebuilt tabs are live before the
			// old state goes.
			ret.resetTabs();
			// keyListModel is only created in MULTI_CHOICE mode, and it is null in single mode.
			if(selectionPreference == SelectionCriteria.MULTI_CHOICE)
				ret.keyListModel.clear();
			ret.passwords.clear();
			ret.cacKeyPair = null;
			ret.provider = null;
			ret.fileKeyPair = null;
			ret.certificates.clear();
		}//end if

		else
		{
			ret = new KeyChooserTabPanel(selectionPreference);
			ComponentManager.getManager().put(key, ret);
		}

		return ret;
	}//end getKeyChooserTabPanel()


	/***************************************
	 * Method to make the KeyChooserTabPanel
	 * visible
	 ***************************************/
	public int showTabPanel()
	{
		setVisible(true);
		requestFocusInWindow();
		if(firstFocus != null)
			firstFocus.requestFocusInWindow();

		//start modal here
		startModal();
		return result;
	}//end showTabPanel()


	/***************************************
	 * Resets the tabs when re-using this
	 * panel
	 ***************************************/
	private void resetTabs()
	{
		// Tabs are rebuilt from the current preferences on every reuse. Toggling a preference
		// between runs therefore changes which tabs appear.
		tabbedPane.removeAll();
		createTabs();
		validate();
	}//end resetTabs()


	/***************************************
	 * Creates and adds the tabs to the
	 * panel
	 ***************************************/
	private void createTabs()
	{
		/*
		if passwords are preferred, add a Passphrase tab
		the other tabs depend on the selection criteria and preferences:
		if decrypting, they will be CAC, file and keychain
		if encrypting, they will be CAC, file, generate password and keychain
		 */
		if(PreferenceManager.getPreferences().getAsBoolean("usePasswords"))
		{
			PasswordPanel passwordPanel = null;

			if(selectionPreference == SelectionCriteria.MULTI_CHOICE)
				passwordPanel = PasswordPanel.getEncryptPasswordPanel();

			else
				passwordPanel = PasswordPanel.getDecryptPasswordPanel();

			// The password and smart-card panels come from shared getters. Their old listeners are
			// cleared so this panel is notified once and other users are not. The generate and
			// keychain panels are new each time and need no clearing.
			passwordPanel.clearActionListeners();
			passwordPanel.addActionListener(this);
			// Only the passphrase tab sets firstFocus. Without that tab it keeps whatever value it
			// held before, or null.
			firstFocus = passwordPanel.getFirstFocus();
			tabbedPane.addTab("Passphrase", passwordPanel);
		}

		//Selection PREF
		if(selectionPreference == SelectionCriteria.MULTI_CHOICE)
		{
			//add CAC
			if(PreferenceManager.getPreferences().getAsBoolean("useCAC"))
			{
				SmartCardPanel encryptSmartCardPanel = SmartCardPanel.getSmartCardPanel("Encrypt");
				encryptSmartCardPanel.clearActionListeners();
				encryptSmartCardPanel.addActionListener(this);
				tabbedPane.addTab("CAC/PIV", encryptSmartCardPanel);
			}//end if

			//add cert files
			if(PreferenceManager.getPreferences().getAsBoolean("useCertFiles"))
			{
				PKIFilePanel encryptFilePanel = new PKIFilePanel();
				encryptFilePanel.clearActionListeners();
				encryptFilePanel.addActionListener(this);
				tabbedPane.addTab("Cert File", encryptFilePanel);
			}

			//add an option to generate passwords
			if(PreferenceManager.getPreferences().getAsBoolean("usePasswords"))
			{
				// getTopLevelAncestor() is null while the panel is not yet in a window, for
				// example on first construction.
				GenPasswordPanel genPanel = new GenPasswordPanel((Window)getTopLevelAncestor(), true);
				JScrollPane scroll = new JScrollPane(genPanel);
				genPanel.addActionListener(this);
				tabbedPane.addTab("Generate Password", scroll);
			}
		}//end if encrypt criteria

		else //Selection PREF
		{
			//add CAC
			if(PreferenceManager.getPreferences().getAsBoolean("useCAC"))
			{
				SmartCardPanel decryptSmartCardPanel = SmartCardPanel.getSmartCardPanel("Decrypt");
				decryptSmartCardPanel.clearActionListeners();
				decryptSmartCardPanel.addActionListener(this);
				tabbedPane.addTab("CAC/PIV", decryptSmartCardPanel);
			}//end if

			//add cert files
			if(PreferenceManager.getPreferences().getAsBoolean("useCertFiles"))
			{
				KeyStorePanel decryptFilePanel = KeyStorePanel.getKeyStorePanel();
				decryptFilePanel.clearActionListeners();
				decryptFilePanel.addActionListener(this);
				tabbedPane.addTab("Cert File", decryptFilePanel);
			}
		}//end else

		//add keychainKey "tabs", if any exist
		//DO THIS NO MATTER WHAT SELECTION CRITERIA ARE USED,
		//AND ADD A TAB FOR EVERY KEYCHAIN
		if(PreferenceManager.getPreferences().getAsBoolean("useKeychainKeys"))
		{
			String[] keychainNames = KeychainManager.getKeychainManager().getKeychainNames().toArray(new String[0]);

			for(String keychainName : keychainNames)
			{
				KeychainSelectionPanel encryptKeychainPanel =
							new KeychainSelectionPanel(KeychainManager.getKeychainManager().getKeychainTreeModel(keychainName), selectionPreference);
				encryptKeychainPanel.addActionListener(this);
				tabbedPane.addTab(keychainName, encryptKeychainPanel);
			}
		}
	}//end createTabs()


	/***********************************
	 * Action listener for all actions in
	 * the tabPane
	 ***********************************/
	public void actionPerformed(ActionEvent event)
	{
		// Every tab reports to this one listener, and the mode decides whether a key is collected
		// into the list or ends the dialog at once.
		if(selectionPreference == SelectionCriteria.MULTI_CHOICE)
			multiActionPerformed(event);

		else
			singleActionPerformed(event);
	}//end actionPerformed()


	/******************************************
	 * Handles actions fired from components
	 * used to enter keys for encryption
	 ******************************************/
	private void multiActionPerformed(ActionEvent event)
	{
		// Action commands are matched by exact string. A panel firing any other command is ignored
		// in this mode.
		if(event.getActionCommand().equals("passphrase entered"))
		{
			PasswordPanel pPanel = (PasswordPanel)event.getSource();
			char[] value = pPanel.getPassword();
			// The panel is reset after its password is read. Whether the returned array stays
			// intact depends on PasswordPanel.
			pPanel.reset();

			//add the passphrase to the list
			ListedPassword listPass = new ListedPassword(value);
			keyListModel.addElement(listPass);
			validate();
		}//end if
		else
		if(event.getActionCommand().equals("certificate selected"))
		{
			SmartCardPanel selectedCard = (SmartCardPanel)event.getSource();
			String alias = selectedCard.getCertAlias();
			Certificate cert = selectedCard.getCertificate();

			ListedPublicKey listCac =
				new ListedPublicKey(
				cert,
				alias,
				selectedCard.getProvider().getProvider().getName()
				);

			keyListModel.addElement(listCac);
			validate();
		}//end else
		else
		if(event.getActionCommand().equals("file chosen"))
		{
			//get the name of the file chosen
			PKIFilePanel filePanel = (PKIFilePanel)event.getSource();

			if(filePanel.getFileName() != null)
			{
				//create a file object
				File certFile = new File(filePanel.getFileName());
				FileInputStream fis = null;

				if(certFile.exists() && certFile.canRead())
				{
					try
					{
						//create a file input stream
						fis = new FileInputStream(certFile);

						//create a CertificateFactory
						CertificateFactory cf = CertificateFactory.getInstance("X.509");

						//create the certificate
						X509Certificate cert = (X509Certificate)cf.generateCertificate(fis);

						//print info
						LOG.info("Loaded certificate from " + certFile);

						/*
						 * Pull the CN from the SubjectDN.  This should be in the format...
						 * 
						 * CN=<common name>, OU=..., O=..., C=...
						 * 
						 * Break the string by "," then search
						 * the resulting strings for the CN
						 * as it might not be the first result in string
						 */
						String subjectDN = cert.getSubjectX500Principal().getName();

						// A plain comma split breaks a CN that holds an escaped comma, and it
						// matches "CN=" only at the start of a part. The last matching part wins.
						// For example, "CN=Ann,O=X" gives "Ann".
						String[] subjects = subjectDN.split(",");
						String name = null;

						//search array for the 'CN=';
						for(String subject : subjects)
						{
							if(subject.startsWith("CN="))
								name = subject.substring(3);
						}//end for

						//add to the model
						if(name == null)
							keyListModel.addElement(new ListedPublicKey(cert, "Unknown", null));

						else
							keyListModel.addElement(new ListedPublicKey(cert, name, null));

						validate();	
					}//end try

					catch(Exception ex)
					{
						//log the error
						LOG.warning("Error: " + ex);
						JOptionPane.showMessageDialog(this, "Could not read chosen file.  The file may not be an X509 certificate file or could be corrupted.", "Read Error", JOptionPane.ERROR_MESSAGE);
					}//end catch

					finally
					{
						if(fis != null)
						{
							//close the input stream
							try
							{
								fis.close();
							}
							catch(Exception exception)
							{}
						}//end if
					}//end finally
				}//end if

				else
					JOptionPane.showMessageDialog(this, "Could not access chosen file.  Make sure the" +
							"file exists and has the correct permissions to read.", "File Error", JOptionPane.ERROR_MESSAGE);
			}//end if
		}//end if
		else
		if(event.getActionCommand().equals("keychain selected"))
		{
			//get the selected nodes
			KeychainSelectionPanel selectionPanel = (KeychainSelectionPanel)event.getSource();
			ArrayList<KeychainNodeObject> nodeObjects = selectionPanel.getAddedObjects();

			//add them to the list model
			for(KeychainNodeObject obj : nodeObjects)
			{
				// Node types other than CERT and PASSPHRASE are skipped without notice. No
				// validate() follows, unlike the other branches.
				if(obj.getNodeType() == KeychainNodeObject.NodeType.CERT)
				{
					Certificate cert = ((KeychainCert)obj).getCertificate();
					String alias = ((KeychainCert)obj).toString();

					ListedPublicKey listCert = new ListedPublicKey(cert, alias, null);
					keyListModel.addElement(listCert);
				}
				else if(obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE)
				{
					String secretStr = ((KeychainPassphrase)obj).getPassphrase();
					char[] arr = secretStr.toCharArray();
					keyListModel.addElement(new ListedPassword(arr));
				}
			}//end for
		}//end else
		else
		if(event.getActionCommand().equals("generate passphrase"))
		{
			//get the generated password
			GenPasswordPanel panel = (GenPasswordPanel)event.getSource();
			char[] pass = panel.getPassword();

			//add it to the list model
			ListedPassword listPass = new ListedPassword(pass);
			keyListModel.addElement(listPass);
			validate();
		}
	}//end multiActionPerformed


	/**
	 * Handles actions fired from components
	 * used to enter keys for decryption
	 * @param event
	 */
	private void singleActionPerformed(ActionEvent event)
	{
		if(event.getActionCommand().equals("passphrase entered"))
		{
			PasswordPanel pPanel = (PasswordPanel)event.getSource();
			char[] value = pPanel.getPassword();
			pPanel.reset();

			passwords.add(value);
		}
		else if(event.getActionCommand().equals("certificate selected"))
		{
			SmartCardPanel selectedCard = (SmartCardPanel)event.getSource();
			cacKeyPair = selectedCard.getKeyPair();

			provider = selectedCard.getProvider();
		}//end else if
		else if(event.getActionCommand().equals("file chosen"))
		{
			fileKeyPair = ((KeyStorePanel)event.getSource()).getKeyPair();
		}//end if
		else if(event.getActionCommand().equals("keychain selected"))
		{
			//get the selected nodes
			KeychainSelectionPanel selectionPanel = (KeychainSelectionPanel)event.getSource();
			ArrayList<KeychainNodeObject> nodeObjects = selectionPanel.getAddedObjects();

			/*
			 * If there is more than one object,
			 * complain
			 */
			if(nodeObjects.size() > 1)
			{
				JOptionPane.showMessageDialog(this, "The selection you made contained multiple passphrases and/or keys."+
						"\nPlease select only one passphrase to decrypt this file", "Selection Error", JOptionPane.ERROR_MESSAGE);
				return;
			}//end if

			// An empty selection falls through, so the dialog closes with OK and no key.
			for(KeychainNodeObject obj : nodeObjects)
			{
				/*
				 * If this was a public key, complain
				 */
				if(obj.getNodeType() == KeychainNodeObject.NodeType.CERT)
				{
					JOptionPane.showMessageDialog(this, "The selection you made contained a public key."+
							"\nPlease select a passphrase to decrypt this file", "Selection Error", JOptionPane.ERROR_MESSAGE);
					return;
				}//end if

				else if(obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE)
				{
					String secretStr = ((KeychainPassphrase)obj).getPassphrase();
					char[] arr = secretStr.toCharArray();
					passwords.add(arr);
				}
			}//end for
		}//end else if

		// Any action in single mode, including an unrecognised command, closes the dialog with OK.
		// The caller must check which getter returned a value.
		result = OK;

		stopModal();
		setVisible(false);
	}//end singleActionPerformed()


	/****************************************
	 * Returns the result of the user's
	 * selection, either OK or CANCEL
	 ****************************************/
	public int getResult()
	{
		return result;
	}//end getResult()


	/****************************************
	 * Returns the passphrases chosen by
	 * the user
	 ****************************************/
	public List<char[]> getPasswords()
	{
		// The live internal list is returned. It is cleared when the panel is next obtained
		// through getKeyChooserTabPanel.
		return passwords;
	}//end getPasswords()


	/*******************************************
	 * Returns the certificates chosen by
	 * the user
	 *******************************************/
	public List<Certificate> getCertificates()
	{
		return certificates;
	}//end getCertificates()


	/*******************************************
	 * Returns the keyPair pulled from
	 * the cac card, if the user happened
	 * to choose that method
	 ******************************************/
	public KeyPair getCacKeyPair()
	{
		return cacKeyPair;
	}//end getCacKeyPair()


	/********************************************
	 * Returns the File Key chosen by the user
	 ********************************************/
	public KeyPair getFileKeyPair()
	{
		return fileKeyPair;
	}//end getFileKeyPair()


	/**********************************************
	 * Returns the Pkcs11EWProvider that the
	 * CAC/PIV card was accessed from
	 **********************************************/
	public Pkcs11EWProvider getProvider()
	{
		return provider;
	}//end getProvider()

}//end class KeyChooserTabPanel
