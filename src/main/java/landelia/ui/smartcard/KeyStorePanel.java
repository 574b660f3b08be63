/*
 * Lets the user pick a PKCS#12 file, unlock it with a passphrase and choose one private key entry
 * from it, then hands the resulting key pair to registered listeners. Choosing a file fills the
 * path field, which enables Access. Access loads the store with a prompted passphrase and fills
 * the alias list, and selecting an alias enables OK. OK reads that alias's key and certificate
 * with the same passphrase, stores the pair and alias in fields, and fires an event so listeners
 * can read them through getKeyPair and getKeyAlias. One instance is shared through
 * ComponentManager, so the loaded store, passphrase and chosen pair persist between uses.
 */
package landelia.ui.smartcard;

import landelia.ui.ComponentManager;
import landelia.ui.DecoratedPanel;
import landelia.ui.GlassButton;
import landelia.ui.filelist.FastList;
import landelia.util.FileUtils;
import landelia.util.GuiUtils;
import landelia.util.KeyStoreUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel that allows the user to enter a passphrase and obtain an X.509
 * certificate from a PKCS#12 key file.
 */
public class KeyStorePanel
    extends JPanel
{
    /**
     * Set only when OK succeeds with a private key; later failed attempts leave the previous pair
     * in place.
     */
    private KeyPair keyPair = null;
    private String keyAlias = null;
    private FastList list = null;
    private JButton okButton = null;
    private JButton accessButton = null;
    private JTextField fileNameField = null;
    /**
     * Replaced with a fresh instance on each Access click; the OK handler reads keys from
     * whichever instance was loaded last.
     */
    private KeyStore keyStore = null;
    /**
     * Kept after loading because the same passphrase is used again to recover the private key when
     * OK is pressed.
     */
    private char[] passphrase = null;
    /**
     * Notified in insertion order by throwAction.
     */
    private ArrayList<ActionListener> listeners = null;

    private static final Logger LOG = Logger.
	getLogger("landelia.ui.KeyStorePanel");

    /**
     * Private so instances come from getKeyStorePanel; the buttons and text field are created
     * before the create methods run because those methods attach listeners to them and add them to
     * layouts.
     */
    private KeyStorePanel()
    {
	listeners = new ArrayList<ActionListener>();

	this.setLayout(new BorderLayout());
	this.okButton = new JButton("OK");
	this.accessButton = new JButton("Access");
	this.fileNameField = new JTextField(20);

	final DecoratedPanel listPanel = this.createListPanel();
	this.add(listPanel, BorderLayout.CENTER);
	
	final Box buttonBox = this.createButtonBox();
	this.add(buttonBox, BorderLayout.SOUTH);

	final Box fileBox = this.createFileBox();
	this.add(fileBox, BorderLayout.NORTH);
    }

    public static KeyStorePanel getKeyStorePanel()
    {
	KeyStorePanel panel = null;
	// The panel is registered under a fixed key, so the first call builds and stores it, and later
	// calls return the stored instance with its state and listeners intact.
	if(!ComponentManager.getManager().containsKey("key store panel"))
	{
	    panel = new KeyStorePanel();
	    panel.setVisible(true);
	    ComponentManager.getManager().put("key store panel", panel);
	}
	else
	{
	    panel = (KeyStorePanel)ComponentManager.getManager().
		get("key store panel");
	    panel.validate();
	}

	return(panel);
    }

    private DecoratedPanel createListPanel()
    {
	final DecoratedPanel panel = new DecoratedPanel();
	panel.setLayout(new BorderLayout());
	panel.setNote("<html><center>Select file above and click " +
			    "Access<br>to search for X509 private key " +
			    "pairs within file.</center></html>");
	panel.setForeground(Color.GRAY);

	final DefaultListModel model = new DefaultListModel();
	this.list = new FastList(model);
	this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	this.list.setOpaque(false);
	this.list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	this.list.addListSelectionListener(new ListSelectionListener()
	    {
		public void valueChanged(final ListSelectionEvent evt)
		{
		    // OK is enabled exactly when an alias is selected, which lets the OK handler take
		    // element zero of the selection without checking its length.
		    if(KeyStorePanel.this.list.
			getSelectedIndices().length > 0)
		    {
			KeyStorePanel.this.okButton.setEnabled(true);
		    }
		    else
		    {
			KeyStorePanel.this.okButton.setEnabled(false);
		    }
		}
	    });
	final JScrollPane scrollPane = new JScrollPane(this.list);
	scrollPane.setOpaque(false);
	scrollPane.getViewport().setOpaque(false);
	scrollPane.setBorder(BorderFactory.createEmptyBorder());
	panel.add(scrollPane, BorderLayout.CENTER);
	return(panel);
    }

    private Box createButtonBox()
    {
	final Box panel = Box.createVerticalBox();
	panel.add(new JSeparator());
	final JPanel buttonPanel = new JPanel(new FlowLayout());
	final JPanel buttonBox = new JPanel(new GridLayout(1, 0, 8, 0));
	buttonBox.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	this.accessButton.addActionListener(new ActionListener()
	    {
		public void actionPerformed(final ActionEvent evt)
		{
		    KeyStorePanel.this.accessKeyFile();
		}
	    });
	// Access starts disabled; the path field's document listener turns it on once text is entered.
	this.accessButton.setEnabled(false);
	buttonBox.add(this.accessButton);
	this.okButton.addActionListener(new ActionListener()
	    {
		public void actionPerformed(final ActionEvent evt)
		{
		    // Single selection mode makes this the only selected alias.
		    final String alias = (String)KeyStorePanel.this.
			list.getSelectedValues()[0];
		    try
		    {
			// The store passphrase is reused as the key password; a mismatch surfaces as the
			// UnrecoverableKeyException handled below.
			final Key key = KeyStorePanel.this.
			    keyStore.getKey(alias, KeyStorePanel.this.passphrase);
			if(key != null)
			{
			    if(key instanceof PrivateKey)
			    {
				// The public half comes from the certificate stored under the same alias as the
				// private key.
				KeyStorePanel.this.keyPair =
				    new KeyPair(KeyStorePanel.this.
					  keyStore.getCertificate(alias).
						getPublicKey(), 
						(PrivateKey)key);
				KeyStorePanel.this.keyAlias = alias;
				// Listeners run synchronously before this handler returns, after keyPair and
				// keyAlias have been set, so they can read both.
				final ActionEvent event = new ActionEvent
				    (KeyStorePanel.this, ActionEvent.ACTION_FIRST,
				     "file chosen");
				KeyStorePanel.this.throwAction(event);
			    }
			    else
			    {
				LOG.warning("Key wasn't a PrivateKey");
				JOptionPane.showMessageDialog(KeyStorePanel.this,
					"The key loaded from the file was not "
					+ "a private key.", "Error",
					JOptionPane.ERROR_MESSAGE);
			    }
			}
			else
			{
			    LOG.warning("Key was null");
			    JOptionPane.showMessageDialog(KeyStorePanel.this,
					  "The private key could not be loaded.",
					  "Error", JOptionPane.ERROR_MESSAGE);
			}
		    }
		    catch (final UnrecoverableKeyException e)
		    {
			LOG.warning("The key could not be extracted, " +
					  "probably because the passphrase " +
					  "was incorrect.");
			JOptionPane.showMessageDialog(KeyStorePanel.this,
					  "The key could not be extracted, " +
					  "probably because\n" +
					  "the passphrase was incorrect.",
					  "Error",  JOptionPane.ERROR_MESSAGE);
		    }
		    catch (final KeyStoreException e)
		    {
			LOG.warning("Unable to obtain selected " +
                                         "certificate from keystore.");
			JOptionPane.showMessageDialog(KeyStorePanel.this,
					"Unable to obtain selected " +
					"certificate from keystore.", "Error",
					JOptionPane.ERROR_MESSAGE);
		    }
		    catch (final NoSuchAlgorithmException e)
		    {
			LOG.warning("The algorithm to extract the key could " +
                                        "not be found.");
			JOptionPane.showMessageDialog(KeyStorePanel.this,
					"The algorithm to extract the key " +
					"could not be found.", "Error",
					JOptionPane.ERROR_MESSAGE);
		    }
		}
	    });
	this.okButton.setEnabled(false);
	buttonBox.add(this.okButton);
	buttonPanel.add(buttonBox);
	panel.add(buttonPanel);
	return(panel);
    }

    private Box createFileBox()
    {
	final Box panel = Box.createVerticalBox();
	final JPanel box = new JPanel(new BorderLayout(8, 0));
	box.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
	box.setOpaque(false);
	// insertUpdate enables Access on any insertion, while removeUpdate disables it only when the
	// field becomes empty; e.g. deleting one character of "a.p12" keeps it enabled.
	this.fileNameField.getDocument().addDocumentListener
	    (new DocumentListener()
	    {
		public void changedUpdate(final DocumentEvent event){}
		public void insertUpdate(final DocumentEvent event)
		{
		    KeyStorePanel.this.accessButton.setEnabled(true);
		}
		public void removeUpdate(final DocumentEvent event)
		{
		    if(event.getDocument().getLength() == 0)
		    {
			KeyStorePanel.this.accessButton.setEnabled(false);
		    }
		}
	    });

	box.add(this.fileNameField, BorderLayout.CENTER);
	final JButton browseButton = new GlassButton("Location...");
	browseButton.addActionListener(new ActionListener()
	    {
		public void actionPerformed(final ActionEvent event)
		{
		    final JFileChooser chooser = new JFileChooser();
		    chooser.setFileFilter(new FileFilter()
		    {
			// Unreadable entries are hidden, while readable directories are kept so the user can
			// navigate into them.
			public boolean accept(final File f)
			{
			    if(!f.canRead())
			    {
				return(false);
			    }
			    else if(f.isDirectory() && f.canRead())
			    {
				return(true);
			    }
			    else
			    {
				// Only files with a p12 or pfx extension pass this filter, as accessKeyFile
				// loads the chosen file as a PKCS12 store.
				final String extension = FileUtils.
				    getNormalizedExtension(f);
				if(extension.equals("p12"))
				{
				    return(true);
				}
				else if(extension.equals("pfx"))
				{
				    return(true);
				}
			    }

			    return(false);
			}

			public String getDescription()
			{
			    return("PKCS#12 Key Files (*.p12, *.pfx)");
			}
		    });
		    
		    chooser.setMultiSelectionEnabled(false);
		    final int result = chooser.showOpenDialog(KeyStorePanel.this);
		    if(result == JFileChooser.APPROVE_OPTION)
		    {
			try
			{
			    final String path = chooser.getSelectedFile().
				getPath();
			    // Setting the text fires the document listener, which enables Access, before focus
			    // moves to that button.
			    KeyStorePanel.this.fileNameField.setText(path);
			    KeyStorePanel.this.accessButton.requestFocus();
			}
			catch(final NullPointerException e)
			{
			}
		    }
		    else
		    {
			LOG.info("User cancelled");
		    }
		}
	    });

	box.add(browseButton, BorderLayout.EAST);
	GuiUtils.fixMaxHeight(box);
	panel.add(box);
	return(panel);
    }

    private void accessKeyFile()
    {
	FileInputStream fileStream = null;
	try
	{
	    // A new store instance on each click, so entries from a previous load do not carry over.
	    this.keyStore = KeyStore.getInstance("PKCS12");
	}
	catch(final KeyStoreException e)
	{
	    LOG.warning("PKCS12 Keystore instantiation failed: " + e);
	    JOptionPane.showMessageDialog(this,
		"The PKCS12 keystore library could not be loaded.\n" +
		"Please ensure that you have a recent version of Java with " +
		"Sun's JSSE", "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}

	try
	{
	    fileStream = new FileInputStream(this.fileNameField.getText());
	}
	catch(final FileNotFoundException e)
	{
	    LOG.warning("File Not Found error: " + e.getMessage());
	    JOptionPane.showMessageDialog(KeyStorePanel.this, "The file could "+
					  "not be found or read. Please\n "+
					  "make sure that the file exists and " +
					  "is readable.", "Error",
					  JOptionPane.ERROR_MESSAGE);
	    return;
	}

	// The passphrase is asked for only after the file has opened, so a missing file returns
	// without prompting.
	this.passphrase = GuiUtils.showPasswordDialog(this);
	try
	{
	    // A wrong passphrase makes load throw, and that lands in the generic catch below along
	    // with any other failure in this block.
	    this.keyStore.load(fileStream, this.passphrase);
	    LOG.fine("Reading keys...");
	    final List<String> aliases = KeyStoreUtils.getAliases(this.keyStore);
	    LOG.fine("Read " + aliases.size() + " certificates");
	    // Replacing the list data drops the old selection, so OK goes disabled until an alias is
	    // selected again.
	    this.list.setListData(aliases.toArray(new Object[0]));
	    
	    // Preselect the last alias that names an encryption or key
	    // management key.
	    String selectedKey = null;
	    for(final String alias: aliases)
	    {
		if(alias.contains("Encryption") ||
		    alias.contains("Key Management"))
		{
		    selectedKey = alias;
		}
	    }
	    // Selecting the preselected alias fires the selection listener and enables OK; e.g. with
	    // aliases "Signing" and "Encryption", "Encryption" is chosen.
	    this.list.setSelectedValue(selectedKey, true);
	    this.accessButton.setEnabled(true);
	}
	catch(final Exception e)
	{
	    LOG.warning("KeyStore instantiation failed: " + e);
	    JOptionPane.showMessageDialog(this, "The keystore could not be " +
		"loaded, probably due to an incorrect passphrase.  " +
		"Please try again.", "Error", JOptionPane.ERROR_MESSAGE);
	}
	finally
	{
	    try
	    {
		// fileStream is non-null here because a failure to open it returns before this try is
		// reached.
		fileStream.close();
	    }
	    catch(final IOException e)
	    {
		// the key store has been read, or has failed, already
	    }
	}
    }

    public void addActionListener(final ActionListener listener)
    {
	this.listeners.add(listener);
    }

    public void clearActionListeners()
    {
	// Removing the list's own contents from itself empties it.
	this.listeners.removeAll(this.listeners);
    }

    /**
     * Delivers the event on the calling thread to each listener in the order it was added.
     */
    private void throwAction(final ActionEvent event)
    {
	for(final ActionListener listener: this.listeners)
	{
	    listener.actionPerformed(event);
	}
    }

    /**
     * Null until OK has succeeded at least once.
     */
    public KeyPair getKeyPair()
    {
	return(this.keyPair);
    }

    public String getKeyAlias()
    {
	return(this.keyAlias);
    }
}
