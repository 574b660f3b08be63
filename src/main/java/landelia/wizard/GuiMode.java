package landelia.wizard;

import landelia.Constants;
import landelia.io.EWFile;
import landelia.io.GuiTransformCallbackHandler;
import landelia.io.WzdTransformer;
import landelia.swingworker.AddFileTask;
import landelia.swingworker.TransformationTask;
import landelia.ui.ComponentManager;
import landelia.ui.DecoratedLabel;
import landelia.ui.DecoratedPanel;
import landelia.ui.FileInfoDialog;
import landelia.ui.FilePanel;
import landelia.ui.HelpDialog;
import landelia.ui.OptionPanel;
import landelia.ui.ProgressPanel;
import landelia.ui.SystemInfoDialog;
import landelia.ui.filelist.FastList;
import landelia.ui.filelist.FileListCellRenderer;
import landelia.ui.filelist.FileListCellRenderer.NameStyle;
import landelia.ui.filelist.FileListModel;
import landelia.ui.filelist.FileListTransferHandler;
import landelia.ui.genpassword.GenPasswordDialog;
import landelia.ui.keychain.KeychainManager;
import landelia.ui.log.LogDialog;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.ui.smartcard.config.SCConfigDialog;
import landelia.ui.wizards.ArchivePanel;
import landelia.ui.wizards.DecryptConfigWizard;
import landelia.ui.wizards.DeleteFilePanel;
import landelia.ui.wizards.DeleteFilePanel.DeleteFiles;
import landelia.ui.wizards.EncryptConfigWizard;
import landelia.util.ActionManager;
import landelia.util.AudibleValues;
import landelia.util.CryptoJManager;
import landelia.util.Dictionary;
import landelia.util.EscrowKeyManager;
import landelia.util.FileUtils;
import landelia.util.GuiUtils;
import landelia.util.JarUtils;
import landelia.util.PreferenceChangeEvent;
import landelia.util.PreferenceChangeListener;
import landelia.util.PreferenceManager;
import landelia.util.SmartCard;
import landelia.util.StringUtils;
import landelia.util.SysUtils;
import landelia.util.commandline.CommandLine;
import landelia.util.desktop.Command;
import landelia.util.desktop.DesktopException;
import landelia.util.desktop.DesktopProvider;
import landelia.util.desktop.WindowsDesktopProvider;
import landelia.wizard.listener.GuiWindowListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * The main interface to EncryptionWizard.  Bootstrapped from the {@link EncryptionWizard} class, it manages
 * the front-end GUI and handles user requests for encryption, decryption, and so on.  It interacts with a callback
 * handler and a number of transformers (more details on these in the transform(...) method).
 */
public class GuiMode implements PropertyChangeListener {
    /** The logger */
    public static final Logger LOGGER = Logger.getLogger("landelia.wizard.GuiMode");

    // The main window and its components
    private JFrame mainFrame = null;
    private DecoratedPanel fileListBox = null;
    private FileListCellRenderer fileListRenderer = null;
    private DefaultListModel logListModel;
    private JList fileList = null;

    //files that skipped or failed during execution
    private List<File> skippedFiles;
    private List<File> failedFiles;

    // Holds the list of input files
    private FileListModel fileListModel = null;
    
    // Cache of file filters, keyed by their normalized extensions.
    private HashMap<String, FileFilter> fileFilters = null;
    
    // Progress
    private ProgressPanel progressPanel = null;
    private TransformationTask transformTask = null;

    // Add file
    private AddFileTask addFileTask = null;

    // Manager for extracting actions we use from the UI
    private ActionManager actions = null;
    
    // Manage keychain
    private JMenu manageKeychain = null;
    private ActionListener manageKeychainAction = null;

    // Application runtime variables
    private final AudibleValues<Object> runtimeValues = new AudibleValues<Object>(this);
    private File webLogFile = null;

    //The lock for accessing the runtime values
    private final Object runtimeLock = new Object();

    // The platform-specific desktop support provider.
    private static final DesktopProvider DESKTOP = DesktopProvider.getInstance();
    
    // The current mode we're operating in.  WEB mode is used when web-based
    // archiving is performed.  STANDARD is the default mode.
    public enum OpMode {STANDARD, WEB};

    // Text displayed on the main panel when there are no files in the list
    private static final String MAIN_PANEL_TEXT = "To encrypt or decrypt files, drag them into<br>this window and use the buttons below.";

    // Resource constants
    public static final String RESOURCE_NAME = "EncryptionWizard";
    public static String SHORT_NAME = null;
    public static final String RESOURCES = "res";
    public static final String ICON_NAME = "landelia_icon";
    public static final String SHORTCUT = "Encryption Wizard.lnk";

    /**
     * The main GuiMode constructor configures the GUI.
     *
     * @param mainFrame An empty JFrame instantied in EncrytionWizard
     */
    public GuiMode(JFrame mainFrame) {
        super();

	if (Constants.isDebug()) {
	    if (DESKTOP == null) {
	        System.err.println("isDebug GuiMode() No Desktop Found");
	    } else {
	        System.err.println("isDebug GuiMode() Desktop Found: " + DESKTOP.osFamily());
	    }
        }
        // Panel for showing the log dialog.
        logListModel = new DefaultListModel();
        
                
        // This code attaches the log handler to the 'landelia' logger.  That
        // means that all logging messages will be attached to it.
        Logger rootLogger = Logger.getLogger("landelia");
        
        try {
            // fetch the short name from the manifest of the jar
            SHORT_NAME = JarUtils.getJarFile(EncryptionWizard.class).getManifest().getMainAttributes().getValue("Short-Name");
        }
        catch (Exception ex) {
          	System.err.println("Integrity checking could not be performed!");
          	System.err.println("Problem: " + ex.getMessage() );
          	System.exit(1);
        }
        
        // Every record logged under "landelia" is copied into the list model shown by the log dialog.
        // The model is never trimmed, so it grows for the life of the process.
        rootLogger.addHandler(new Handler() {
            @Override
            public void close() {
            }
            
            @Override
            public void flush() { /** do nothing */ }
            
            @Override
            public void publish(LogRecord record) {
                logListModel.addElement(record);
            }
        });
        
        // Store the components in a map associated with the manager.  That way,
        // the components can be accessed from other GUI objects.
        ComponentManager componentManager = ComponentManager.getManager();
        
        // Store the main frame and store the content pane
        this.mainFrame = mainFrame;
        Container contentPane = this.mainFrame.getContentPane();
        
        // Use double buffering on the content pane.
        ((JComponent) contentPane).setDoubleBuffered(true);

        // Use a border layout: the file list in the center and the buttons
        // and status bar to the south.
        contentPane.setLayout(new BorderLayout());
        
        // Create and initialize the model that keeps track of the list of
        // files.
        fileListModel = new FileListModel();
        fileListModel.addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent event) {
                    // Do nothing if we're running.
                    if(progressPanel != null && progressPanel.isShowing()) return;
                    updateStateFromFiles("GUI file list model add");
                    mainFrame.repaint();
                }
                public void intervalRemoved(ListDataEvent event) {
                    // Do nothing if we're running.
                    if(progressPanel != null && progressPanel.isShowing()) return;
                    updateStateFromFiles("GUI file list model remove");
                    mainFrame.repaint();
                }
                public void contentsChanged(ListDataEvent event) {
                    // Do nothing if we're running.
                    if(progressPanel != null && progressPanel.isShowing()) return;
                    updateStateFromFiles("GUI file list model change");
                    mainFrame.repaint();
                }
        });
        
        // PreferenceManager keeps track of user preferences.
        PreferenceManager prefsMgr = PreferenceManager.getPreferences();
        
        // Set up actions that can be taken by the UI.  By placing them in a
        // central location, they can be accessed from anywhere in the
        // application.
        actions = new ActionManager();
        AbstractAction a1 = null;
        
        // Add file
        a1 = new AbstractAction("Add file/directory") {
            public void actionPerformed(ActionEvent event) {
                doAddFile();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Add file/directory", KeyEvent.VK_A);
        actions.setAccelerator("Add file/directory", "A");

        // Remove file
        a1 = new AbstractAction("Remove file") {
            public void actionPerformed(ActionEvent event) {
                doRemoveFile();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Remove file", KeyEvent.VK_R);
        actions.setAccelerator("Remove file", "DELETE");
        actions.setEnabled("Remove file", false);
        
        // Encrypt
        a1 = new AbstractAction("Encrypt") {
            public void actionPerformed(ActionEvent event) {
                doEncrypt();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Encrypt", KeyEvent.VK_E);
        actions.setAccelerator("Encrypt", "E");
        actions.setEnabled("Encrypt", false);
        
        // Archive
        a1 = new AbstractAction("Archive") {
            public void actionPerformed(ActionEvent event) {
                // Warning prompt for web mode
                if(prefsMgr.get("gui_mode").equals(OpMode.WEB.toString()) &&
                         !fileList.isSelectionEmpty() &&
                         fileList.getSelectedIndices().length != fileListModel.getSize() &&                
                         JOptionPane.showConfirmDialog(mainFrame,
                             "Only files selected will be archived and returned to web. Would you like to continue?",
                             "Warning", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    // User aborted
                    return;
                }
                
                doArchive();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Archive", KeyEvent.VK_C);
        actions.setAccelerator("Archive", "C");
        actions.setEnabled("Archive", false);
        
        // Decrypt
        a1 = new AbstractAction("Decrypt") {
            public void actionPerformed(ActionEvent event) {
                doDecrypt();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Decrypt", KeyEvent.VK_D);
        actions.setAccelerator("Decrypt", "D");
        actions.setEnabled("Decrypt", false);
        
        // Expand archive
        a1 = new AbstractAction("Expand") {
            public void actionPerformed(ActionEvent event) {
                doExpand();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Expand", KeyEvent.VK_X);
        actions.setAccelerator("Expand", "X");
        actions.setEnabled("Expand", false);
        
        // Select encrypted files
        a1 = new AbstractAction("Select encrypted") {
            public void actionPerformed(ActionEvent event) {
                doSelectEncrypted();
            }
        };
        actions.addAction(a1);
        actions.setEnabled("Select encrypted", false);
        
        // Select unencrypted files
        a1 = new AbstractAction("Select unencrypted") {
            public void actionPerformed(ActionEvent event) {
                doSelectUnencrypted();
            }
        };
        actions.addAction(a1);
        actions.setEnabled("Select unencrypted", false);
        
        // Show help dialog
        a1 = new AbstractAction("Help") {
            public void actionPerformed(ActionEvent event) {
                showHelpDialog();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Help", KeyEvent.VK_H);
        actions.setAccelerator("Help", "F1");
        
        // Get the log
        a1 = new AbstractAction("Log") {
        	public void actionPerformed(ActionEvent e) {
        		showLogDialog();
        	}
        };
        actions.addAction(a1);
        actions.setMnemonic("Log", KeyEvent.VK_L);
        actions.setAccelerator("Log", "L");
        
        // Get the system information
        a1 = new AbstractAction("System Info") {
            public void actionPerformed(ActionEvent e) {
            	new SystemInfoDialog(mainFrame).setVisible(true);
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("System Info", KeyEvent.VK_S);
        actions.setAccelerator("System Info", "S");
        
        // Open the generate password dialog
        a1 = new AbstractAction("Generate Passphrase") {
        	public void actionPerformed(ActionEvent e) {
        		GenPasswordDialog dialog = null;
        		// check if dialog has been instantied yet
        		if(ComponentManager.getManager().containsKey("dialogs.genPass")) {
        			dialog = (GenPasswordDialog)ComponentManager.getManager().get("dialogs.genPass");
        		}
        		else {
        			dialog = new GenPasswordDialog(mainFrame);
        			ComponentManager.getManager().put("dialogs.genPass",dialog);
        		}
        		dialog.setVisible(true);
        	}
        };
        actions.addAction(a1);
        actions.setMnemonic("Generate Passphrase", KeyEvent.VK_G);
        actions.setAccelerator("Generate Passphrase", "G");
        
        // Show the about dialog
        a1 = new AbstractAction("About") {
            public void actionPerformed(ActionEvent event) {
                showAboutDialog();
            }
        };
        actions.addAction(a1);
        
        // Quit
        a1 = new AbstractAction("Quit") {
            public void actionPerformed(ActionEvent event) {
                // Before closing, make sure all the keychains are saved.
                KeychainManager.getKeychainManager().checkUnsavedKeychains();
                
                System.exit(0);
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Quit", KeyEvent.VK_Q);
        actions.setAccelerator("Quit", "Q");
        
        // Get file info
        a1 = new AbstractAction("Get file info") {
            public void actionPerformed(ActionEvent e) {
                // Get the selected object
                Object[] selectedObjects = fileList.getSelectedValues();
                
                if(null == selectedObjects || selectedObjects.length == 0) return;
                
                // Offset each dialog so they are not all shown at the same location
                Point p = mainFrame.getLocationOnScreen();
                
                // Open a file info dialog for each selected file
                try {	
                    for(Object selectedObject : selectedObjects) {
                        // Each dialog is offset 30 pixels from the previous one. It wraps to 0 on
                        // an axis when a 300 by 150 area would run off screen, so successive
                        // dialogs never stack exactly.
                        p.x += 30;
                        p.y += 30;

                        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

                        if(p.x + 300 > d.width) p.x = 0;
                        if(p.y + 150 > d.height) p.y = 0;
                	
                        FileInfoDialog infoDialog = new FileInfoDialog(mainFrame, ((EWFile)selectedObject).getFile(),p);
                        infoDialog.setVisible(true);
                    }
                }
                catch(Exception ex) {
                    showMessageDialog("The selected file could not be read", "Error", JOptionPane.ERROR_MESSAGE);
                    LOGGER.warning("Error reading information from file: " + ex);
                    ex.printStackTrace();
                }
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Get file info", KeyEvent.VK_I);
        actions.setAccelerator("Get file info", "I");
        actions.setEnabled("Get file info", false);
        
        // Install
        a1 = new AbstractAction("Install") {
            public void actionPerformed(ActionEvent event) {
                doInstall();
            }
        };
        actions.addAction(a1);

        // Uninstall
        a1 = new AbstractAction("Uninstall") {
            public void actionPerformed(ActionEvent event) {
                doUninstall();
            }
        };
        actions.addAction(a1);

        a1 = new AbstractAction("Refresh list") {
            public void actionPerformed(ActionEvent event) {
                doRefreshList();
            }
        };
        actions.addAction(a1);
        actions.setMnemonic("Refresh list", KeyEvent.VK_R);
        actions.setAccelerator("Refresh list", "R");
        
        // Clear file selection
        a1 = new AbstractAction("Clear selection") {
            public void actionPerformed(ActionEvent event) {
                fileList.clearSelection();
            }
        };
        actions.addAction(a1);
        actions.setAccelerator("Clear selection", "ESCAPE");
        actions.setEnabled("Clear selection", false);
        
        prefsMgr.addListener("renderer.name_style", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent pce) {
                updateFileListNameStyle(pce.getNewValue());
            }
        });
        
        a1 = new AbstractAction("Show name only") {
            public void actionPerformed(ActionEvent event) {
                // The menu item toggles between name only and relative path, and the preference
                // listener applies the change. A stored value that is not a NameStyle name throws
                // from valueOf.
                NameStyle currentSetting = NameStyle.valueOf(prefsMgr.get("renderer.name_style"));
                if(NameStyle.NAME == currentSetting) {
                    prefsMgr.put("renderer.name_style", NameStyle.RELATIVE_PATH.toString());
                }
                else {  
                    prefsMgr.put("renderer.name_style", NameStyle.NAME.toString());
                }
            }
        };
        actions.addAction(a1);
        
        a1 = new AbstractAction("Ask for output location") {
            public void actionPerformed(ActionEvent event) {
                boolean currentSetting = prefsMgr.getAsBoolean("files.ask_save");
                prefsMgr.put("files.ask_save", Boolean.toString(!currentSetting));
            }
        };
        actions.addAction(a1);

        a1 = new AbstractAction("Delete files") {
            public void actionPerformed(ActionEvent event) {
                prefsMgr.put("delete_files", DeleteFilePanel.DeleteFiles.ALWAYS.toString());
            }
        };
        a1.putValue(Action.SHORT_DESCRIPTION, "Delete original files upon successful en/decrypt");
        actions.addAction(a1);

        a1 = new AbstractAction("Keep files") {
            public void actionPerformed(ActionEvent event) {
                prefsMgr.put("delete_files", DeleteFilePanel.DeleteFiles.NEVER.toString());
            }
        };
        a1.putValue(Action.SHORT_DESCRIPTION, "Keep original files upon successful en/decrypt");
        actions.addAction(a1);
        
        a1 = new AbstractAction("Ask about deleting files") {
            public void actionPerformed(ActionEvent event) {
                prefsMgr.put("delete_files", DeleteFilePanel.DeleteFiles.ASK.toString());
            }
        };
        a1.putValue(Action.SHORT_DESCRIPTION, "Ask whether to keep or delete files upon successful en/decrypt");
        actions.addAction(a1);

        a1 = new AbstractAction("Use secure delete") {
            public void actionPerformed(ActionEvent event) {
                boolean currentSetting = prefsMgr.getAsBoolean("delete_files.securely");
                prefsMgr.put("delete_files.securely", Boolean.toString(!currentSetting));
            }
        };
        a1.putValue(Action.SHORT_DESCRIPTION, "Use secure delete when deleting files");
        actions.addAction(a1);

        a1 = new AbstractAction("Show metadata dialog") {
            public void actionPerformed(ActionEvent event) {
                boolean currentSetting = prefsMgr.getAsBoolean("show_metadata");
                prefsMgr.put("show_metadata", Boolean.toString(!currentSetting));
            }
        };
        a1.putValue(Action.SHORT_DESCRIPTION, "Show metadata dialog during the encrypt and archive wizards");
        actions.addAction(a1);
        
        a1 = new AbstractAction("Show encrypted first") {
            public void actionPerformed(ActionEvent event) {
                boolean currentSetting = prefsMgr.getAsBoolean("file_list.sort_by_extension");
                prefsMgr.put("file_list.sort_by_extension", Boolean.toString(!currentSetting));
            }
        };
        actions.addAction(a1);
        
        // Not registered with the action manager; only added to the options menu.
        AbstractAction configureSmartCardsAction = new AbstractAction("Configure Smart Cards") {
            public void actionPerformed(ActionEvent event) {
                SCConfigDialog configDialog = new SCConfigDialog(mainFrame, mainFrame);
                configDialog.setVisible(true);
            }
        };
        
        a1 = new AbstractAction("Show keychain passphrases") {
            public void actionPerformed(ActionEvent event) {
                boolean currentSetting = prefsMgr.getAsBoolean("show_passphrases");
                prefsMgr.put("show_passphrases", Boolean.toString(!currentSetting));
                KeychainManager.getKeychainManager().validateKeychainDialogs();
            }
        };
        a1.putValue(Action.SHORT_DESCRIPTION, "Show full passphrases when viewing keychains");
        actions.addAction(a1);        
        
        // Create the menu for managing keychains
        manageKeychain = new JMenu("Manage Keychain");
        KeychainManager.getKeychainManager().addPropertyChangeListener(this);
        
        manageKeychainAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Get the name of the keychain
                String keychainName = ((JMenuItem)e.getSource()).getText();
                
                // Grab the keychain out of the component map
                if(ComponentManager.getManager().containsKey("Keychain-" + keychainName)) {
                    JDialog dialog = (JDialog)ComponentManager.getManager().get("Keychain-" + keychainName);
                    if(dialog.isVisible()) dialog.requestFocus();
                    else dialog.setVisible(true);
                }
            }
        };
        
        if(KeychainManager.getKeychainManager().getNumOpenKeychains() > 0) {
            manageKeychain.setEnabled(true);
        
            // Load all the keychains into the menu
            for(String keychainName : KeychainManager.getKeychainManager().getKeychainNames()) {
                JMenuItem item = new JMenuItem(keychainName);
                item.addActionListener(manageKeychainAction);
                manageKeychain.add(item);
            }
        }
        else {
            // The menu should be disabled initially
            manageKeychain.setEnabled(false);
        }

        
        // Create keychain
        a1 = new AbstractAction("Create Keychain") {
            public void actionPerformed(ActionEvent e) {
                String name = JOptionPane.showInputDialog(mainFrame, "Enter Name of Keychain", "Keychain Name", JOptionPane.QUESTION_MESSAGE);
                
                if(name != null) KeychainManager.getKeychainManager().createKeychain(mainFrame, name);
            }
        };
        actions.addAction(a1);
        
        // Open keychain
        AbstractAction openKeychainAction = new AbstractAction("Open Keychain") {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(new File("."));
                
                // Set a file filter for the chooser
                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Allow containers.
                        if(!f.canRead()) return false;
                        if(f.isDirectory() && f.canRead()) return true;
                        
                        if(FileUtils.getNormalizedExtension(f).equals("wzk")) return true;
                        
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return "EW Encrypted Keychain (*.wzk)";
                    }
                });
                
                // Show open dialog
                int status = chooser.showOpenDialog(mainFrame);
                
                // Open the keychain if ok
                if(status == JFileChooser.APPROVE_OPTION) {
                    // Verify keychain by passing it to the keychain manager
                    File keychain = chooser.getSelectedFile();
                    if(null != keychain && keychain.exists() && keychain.canRead()) KeychainManager.getKeychainManager().openKeychain(mainFrame, keychain);
                }
            }
        };
        actions.addAction(openKeychainAction);
        
        // Import universal keychain
        AbstractAction importKeychainAction = new AbstractAction("Import Keychain") {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(new File("."));
                
                // Set a file filter for the chooser
                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Allow containers.
                        if(!f.canRead()) return false;
                        if(f.isDirectory() && f.canRead()) return true;
                        
                        if(FileUtils.getNormalizedExtension(f).equals("xml")) return true;
                        
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return "EW XML Keychain (*.xml)";
                    }
                });
                
                // Show open dialog
                int status = chooser.showOpenDialog(mainFrame);
                
                // Open the keychain if ok
                if(status == JFileChooser.APPROVE_OPTION) {
                    // Verify keychain by passing it to the keychain manager
                    File keychain = chooser.getSelectedFile();
                    if(null != keychain && keychain.exists() && keychain.canRead()) KeychainManager.getKeychainManager().importKeychain(mainFrame, keychain);
                }
            }
        };
        actions.addAction(importKeychainAction);
        
        // Whenever this preference changes, update the comparator.
        prefsMgr.addListener("file_list.sort_by_extension", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent pce) {
                boolean updatedSetting = Boolean.parseBoolean(pce.getNewValue());
                
                if(updatedSetting) {
                    // When sorting by extension is on, the encrypted comparator becomes the
                    // primary key and the name or path comparator stays the secondary one. Turning
                    // it off leaves only the secondary comparator.
                    Comparator extComparator = FileUtils.getEncryptedComparator();
                    fileListModel.setPrimaryComparator(extComparator);
                }
                else {
                    fileListModel.setPrimaryComparator(null);
                }
                
                fileListModel.sort();
            }
        });
        
        // Sort the file list by extension, so encrypted files come first, if set
        if(prefsMgr.getAsBoolean("file_list.sort_by_extension")) {
            fileListModel.setPrimaryComparator(FileUtils.getEncryptedComparator());
        }
        else {
            fileListModel.setPrimaryComparator(null);
        }
        
        // Create and initialize a renderer for showing files on the list.
        // This will actually render the file name, as well as its
        // encrypted/unencrypted state.
        fileListRenderer = new FileListCellRenderer(fileListModel);
        fileListRenderer.setEncryptedColor(new Color(0, 0, 220));
        
        // Update the renderer whenever the tooltip preference changes.
        prefsMgr.addListener("renderer.tooltip.visible", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent pce) {
                boolean tooltipVisible = Boolean.parseBoolean(pce.getNewValue());
                
                fileListRenderer.setTooltipVisible(tooltipVisible);
            }
        });
        
        // Store the renderer's initial tooltip visibility in the preferences.
        prefsMgr.put("renderer.tooltip.visible", Boolean.toString(fileListRenderer.isTooltipVisible()));
        
        // Create the actual UI component that shows the list of files.
        fileList = new FastList(fileListModel);
        fileList.setCellRenderer(fileListRenderer);
        fileList.setVisibleRowCount(15);
        
        // Make the selection background translucent.
        Color selectionBackground = fileList.getSelectionBackground();
        
        // The alpha of 180 out of 255 lets the panel background show through selected rows.
        Color newBackground = new Color(
                selectionBackground.getRed(),
                selectionBackground.getGreen(),
                selectionBackground.getBlue(),
                180
        );
        
        fileList.setSelectionBackground(newBackground);
        
        // The prototype cell value lets the list use a fixed cell height
        // rather than measuring each list item.
        fileList.setOpaque(false);
        // The prototype value is only used to measure the fixed row height.
        fileList.setPrototypeCellValue("Mjh");
        
        fileList.setDragEnabled(true);
        fileList.setTransferHandler(new FileListTransferHandler(fileListModel));
        fileList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) { 
                if(event.getValueIsAdjusting()) return;
                if(fileList.isSelectionEmpty()) {
                    actions.setEnabled("Remove file", false);
                    actions.setEnabled("Clear selection", false);
                    actions.setEnabled("Get file info", false);
                }
                else {
                    actions.setEnabled("Remove file", true);
                    actions.setEnabled("Clear selection", true);
                    actions.setEnabled("Get file info", true);
                }
                    
                updateStateFromFiles("GUI file list selection change");
                mainFrame.repaint();
            }
        });
        
        // Create a popup menu with the actions we use.  This is the menu that
        // will appear when a user right-clicks an item in the list.
        JPopupMenu actionsMenu = new JPopupMenu("Actions");
        actionsMenu.add(actions.getAction("Encrypt"));
        actionsMenu.add(actions.getAction("Decrypt"));
        actionsMenu.add(actions.getAction("Archive"));
        actionsMenu.add(actions.getAction("Expand"));
        actionsMenu.add(new JSeparator());
        actionsMenu.add(actions.getAction("Select encrypted"));
        actionsMenu.add(actions.getAction("Select unencrypted"));
        actionsMenu.add(actions.getAction("Clear selection"));
        actionsMenu.add(new JSeparator());
        actionsMenu.add(actions.getAction("Get file info"));
        fileList.setComponentPopupMenu(actionsMenu);
        
        // Set up the main panel.
        fileListBox = new DecoratedPanel();
        fileListBox.setLayout(new BoxLayout(fileListBox, BoxLayout.X_AXIS));
        fileListBox.add(Box.createRigidArea(new Dimension(4, 0)));
        this.mainFrame.add(fileListBox, BorderLayout.CENTER);
        
        // Store the file list in the component manager; this lets different
        // classes work on the same files
        componentManager.put("file list box", fileListBox);
        
        // Get accelerators
        actions.getAcceleratorString("Help");
        actions.getAcceleratorString("Add file/directory");
        
        // The text drawn on the panel
        fileListBox.setNote("<html><center>" + MAIN_PANEL_TEXT + "</center></html>");

        // The background image
        fileListBox.setImage(GuiUtils.loadImageIcon("res/" + "landelia_bg.jpg"));
        fileListBox.setForeground(Color.DARK_GRAY);
        
        // Create a scroller to hold the main file list.
        JScrollPane fileScrollPane = new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        fileScrollPane.setOpaque(false);
        fileScrollPane.getViewport().setOpaque(false);
        fileScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0, 0, 0)); 
        
        // Make sure the scroller grows to fill the space
        Dimension largestSize = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
        fileList.setMaximumSize(largestSize);
        
        // Add the list to the panel, with margins on either side.
        fileListBox.add(fileScrollPane);
        fileListBox.add(Box.createRigidArea(new Dimension(4, 0)));
        
        // Set up a standard button panel.  This will be used by the main window.
        Dimension hsep = new Dimension(16, 0);
        Dimension vsep = new Dimension(0, 8);
        
        // Boxes are components that stack the buttons and separators on top of
        // each other.
        Box controlBorderBox = Box.createVerticalBox();
        this.mainFrame.add(controlBorderBox, BorderLayout.SOUTH);

        // Draw a line at the top.
        JSeparator borderSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        borderSeparator.setUI(new BasicSeparatorUI());
        controlBorderBox.add(borderSeparator);
        
        // This is the main panel that holds all the small panels.
        Box controlBox = Box.createVerticalBox();
        controlBorderBox.add(controlBox);
        componentManager.put("control box", controlBox);
        
        // The top half of the button panel.  Create this so that we can insert
        // another panel at the bottom for the status bar to be inserted.
        JPanel topControlPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                
        // Holds the action buttons in a grid.
        controlBox.add(Box.createRigidArea(vsep));
        controlBox.add(topControlPanel);
        controlBox.add(Box.createRigidArea(vsep));
        JPanel buttonPanel = new JPanel(new GridLayout(1,0,8,0));
        topControlPanel.add(Box.createRigidArea(hsep));
        topControlPanel.add(buttonPanel);
        topControlPanel.add(Box.createRigidArea(hsep));
		
		// Create a button associated with the Encrypt action.  The action
        // itself will control the button's appearance and behavior.
        JButton encryptButton = new JButton(actions.getAction("Encrypt"));
        encryptButton.setFocusable(false);
        encryptButton.setToolTipText("Encrypt files");
        buttonPanel.add(encryptButton);
        
        // Create a button for archiving files.
        JButton archiveButton = new JButton(actions.getAction("Archive"));
        archiveButton.setFocusable(false);
        archiveButton.setToolTipText("Archive files");
        buttonPanel.add(archiveButton);
        
        // Create a button for decrypting files.
        JButton decryptButton = new JButton(actions.getAction("Decrypt"));
        decryptButton.setFocusable(false);
        decryptButton.setToolTipText("Decrypt files");
        buttonPanel.add(decryptButton);
        
        // Create a button for expanding files.
        JButton expandButton = new JButton(actions.getAction("Expand"));
        expandButton.setFocusable(false);
        expandButton.setToolTipText("Expand file");
        buttonPanel.add(expandButton);
        
        // The lower half of the button panel draws the status bar, which is
        // updated when files are added or removed and shows the total number
        // of loaded files and their total size.  The horizontal box component
        // displays objects from the left edge to the right edge.
        Box statusBox = Box.createHorizontalBox();
        controlBox.add(statusBox);
        controlBox.add(Box.createRigidArea(vsep));
        
        // Insert a margin on the left.
        statusBox.add(Box.createRigidArea(hsep));
        
        // A glue component stretches the components on either side away from
        // each other.
        statusBox.add(Box.createHorizontalGlue());
        
        // A label listing the number of files and their total size.  It is
        // updated by a list data listener, which changes the text when files
        // are added and removed. 
        final JLabel numFilesLabel = new JLabel("0 files (0 bytes)");
        fileListModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent event) { setFileLabel(); }
            public void intervalRemoved(ListDataEvent event) { setFileLabel(); }
            public void contentsChanged(ListDataEvent event) { setFileLabel(); }
            
            private void setFileLabel() {
                int numFiles = fileListModel.size();
                // One file takes the singular form, and an empty list shows zero bytes without
                // computing a size.
                if(numFiles == 0)
                	numFilesLabel.setText(String.format("0 files (0 bytes)"));
                else {
                    String modelSizeString = StringUtils.getBinarySizeString(fileListModel.totalSize());
                    
                    if(numFiles == 1) numFilesLabel.setText(String.format("1 file (%s)", modelSizeString));
                    else {
                        numFilesLabel.setText(String.format("%d files (%s)", numFiles, modelSizeString));
                    }
                }
            }
        });
        statusBox.add(numFilesLabel);
        
        // Separate the two labels by a comma
        statusBox.add(new JLabel(",  "));  
        
        // Similarly to the previous label, this label is updated when new files
        // are selected.
        final JLabel numSelectedLabel = new JLabel("0 selected");
        fileList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                if(event.getValueIsAdjusting()) return;
                    
                Object[] selectedObjects = fileList.getSelectedValues();
                    
                // Handle no selection case
                if(selectedObjects.length == 0) {
                    numSelectedLabel.setText("0 selected");
                    return;
                }
                    
                // Visit each object to get its size
                EWFile[] ewFiles = new EWFile[selectedObjects.length];
                for(int i=0; i<selectedObjects.length; i++)
                    ewFiles[i] = (EWFile)selectedObjects[i];
                    
                String listSelectedSizeString = StringUtils.getBinarySizeString(FileUtils.totalSize(ewFiles));
                numSelectedLabel.setText(String.format("%d selected (%s)", ewFiles.length, listSelectedSizeString));
            }
        });
        statusBox.add(numSelectedLabel);
        
        statusBox.add(Box.createHorizontalGlue());
        
        // Insert a margin on the right.
        statusBox.add(Box.createRigidArea(hsep));
        
        // Initialize some window properties after all the basics are loaded.  This
        // may keep the window from being displayed too early when it is constructed.
        mainFrame.setTitle("Encryption Wizard - " + Constants.IMPLEMENTATION);
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame.setIconImage(GuiUtils.loadImageIcon("res/" + ICON_NAME + ".png").getImage());
        
        // Set up a menu bar for the UI.
        JMenuBar menuBar = new JMenuBar();
        mainFrame.setJMenuBar(menuBar);
        componentManager.put("menu bar", menuBar);
        
        // Need a boolean flag to check if we are on a Mac or not
	    // so that we know whether to set the mnemonic or not.
	    String osName = System.getProperty("os.name");
	    boolean isMacOS = osName.toLowerCase().indexOf("mac") >= 0;
	    
	    // File menu
        final JMenu fileMenu = new JMenu("File");
        if(!isMacOS) fileMenu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(fileMenu);
        fileMenu.add(actions.getAction("Add file/directory"));
        fileMenu.add(actions.getAction("Remove file"));
        fileMenu.addSeparator();
        fileMenu.add(actions.getAction("Get file info"));
        fileMenu.addSeparator();
        fileMenu.add(actions.getAction("Encrypt"));
        fileMenu.add(actions.getAction("Archive"));
        fileMenu.add(actions.getAction("Decrypt"));
        fileMenu.add(actions.getAction("Expand"));
        fileMenu.addSeparator();
        fileMenu.add(actions.getAction("Quit"));
        
        // Edit menu        
        final JMenu menu = new JMenu("Edit");
        if(!isMacOS) menu.setMnemonic(KeyEvent.VK_E);
        menuBar.add(menu);
        menu.add(actions.getAction("Select encrypted"));
        menu.add(actions.getAction("Select unencrypted"));
        menu.add(actions.getAction("Clear selection"));
        menu.addSeparator();
        menu.add(actions.getAction("Refresh list"));
        
        // Options menu
        JMenu optionsMenu = new JMenu("Options");
        if(!isMacOS) optionsMenu.setMnemonic(KeyEvent.VK_O);
        menuBar.add(optionsMenu);

        final JCheckBoxMenuItem showNameOnlyItem = new JCheckBoxMenuItem(actions.getAction("Show name only"));

        // The renderer.name_style preference gets two listeners: one restyles the list and this
        // one keeps the check mark in step.
        prefsMgr.addListener("renderer.name_style", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                NameStyle newStyle = NameStyle.valueOf(evt.getNewValue());
                showNameOnlyItem.setSelected(NameStyle.NAME == newStyle);
            }
        });
        
        NameStyle currentSetting = NameStyle.valueOf(prefsMgr.get("renderer.name_style"));
        updateFileListNameStyle(currentSetting.toString());
        showNameOnlyItem.setSelected(NameStyle.NAME == currentSetting);
        optionsMenu.add(showNameOnlyItem);
        
        // Always add a separator
        optionsMenu.add(new JSeparator());
        
        // Delete files options
        if(prefsMgr.getAsBoolean("showDeleteFiles")) {
            ButtonGroup group = new ButtonGroup();
            final JCheckBoxMenuItem deleteFilesItem = new JCheckBoxMenuItem(actions.getAction("Delete files"));
            optionsMenu.add(deleteFilesItem);
            group.add(deleteFilesItem);
            
            final JCheckBoxMenuItem keepFilesItem = new JCheckBoxMenuItem(actions.getAction("Keep files"));
            optionsMenu.add(keepFilesItem);
            group.add(keepFilesItem);
            
            final JCheckBoxMenuItem askFilesItem = new JCheckBoxMenuItem(actions.getAction("Ask about deleting files"));
            optionsMenu.add(askFilesItem);
            group.add(askFilesItem);
            
            prefsMgr.addListener("delete_files", new PreferenceChangeListener() {
                public void preferenceChange(PreferenceChangeEvent evt) {
                    DeleteFiles newSetting = DeleteFiles.valueOf(evt.getNewValue());
                    
                    switch(newSetting) {
                        case ALWAYS:
                            deleteFilesItem.setSelected(true);
                            break;
                        case NEVER:
                            keepFilesItem.setSelected(true);
                            break;
                        default:
                            askFilesItem.setSelected(true);
                            break;
                    }
                }
            });
            
            // Any value other than ALWAYS or NEVER selects the ask option. An unknown name throws
            // from valueOf.
            DeleteFiles filesSetting = DeleteFiles.valueOf(prefsMgr.get("delete_files"));
            
            switch(filesSetting) {
            	case ALWAYS:
                    deleteFilesItem.setSelected(true);
                    break;
                case NEVER:
                    keepFilesItem.setSelected(true);
                    break;
                default:
                    askFilesItem.setSelected(true);
                    break;
            }
            
            optionsMenu.add(new JSeparator());
            
        }
        else {
            LOGGER.fine("Hiding delete files options");
            actions.setEnabled("Delete files", false); 
            actions.setEnabled("Keep files", false); 
            actions.setEnabled("Ask about deleting files", false); 
        }
        
        final JCheckBoxMenuItem showEncryptedFirstItem = new JCheckBoxMenuItem(actions.getAction("Show encrypted first"));
        prefsMgr.addListener("file_list.sort_by_extension", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                boolean currentVal = Boolean.parseBoolean(evt.getNewValue());
                showEncryptedFirstItem.setSelected(currentVal);
            }
        });
        showEncryptedFirstItem.setSelected(prefsMgr.getAsBoolean("file_list.sort_by_extension"));
        optionsMenu.add(showEncryptedFirstItem);
        
        // Use secure erase
        final JCheckBoxMenuItem useSecureEraseItem = new JCheckBoxMenuItem(actions.getAction("Use secure delete"));
        prefsMgr.addListener("delete_files.securely", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                boolean currentVal = Boolean.parseBoolean(evt.getNewValue());
                useSecureEraseItem.setSelected(currentVal);
            }
        });
        useSecureEraseItem.setSelected(prefsMgr.getAsBoolean("delete_files.securely"));
        optionsMenu.add(useSecureEraseItem);
        
        // Show metadata dialog
        final JCheckBoxMenuItem showMetadataDialogItem = new JCheckBoxMenuItem(actions.getAction("Show metadata dialog"));
        prefsMgr.addListener("show_metadata", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                boolean currentVal = Boolean.parseBoolean(evt.getNewValue());
                showMetadataDialogItem.setSelected(currentVal);
            }
        });
        showMetadataDialogItem.setSelected(prefsMgr.getAsBoolean("show_metadata"));
        optionsMenu.add(showMetadataDialogItem);
        
        final JCheckBoxMenuItem askFileSavesItem = new JCheckBoxMenuItem(actions.getAction("Ask for output location"));
        prefsMgr.addListener("files.ask_save", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                boolean currentVal = Boolean.parseBoolean(evt.getNewValue());
                askFileSavesItem.setSelected(currentVal);
            }
        });
        askFileSavesItem.setSelected(prefsMgr.getAsBoolean("files.ask_save"));
        optionsMenu.add(askFileSavesItem);
        
        // Keychain passphrases
        optionsMenu.add(new JSeparator());
        final JCheckBoxMenuItem showPassphraseItem = new JCheckBoxMenuItem(actions.getAction("Show keychain passphrases"));
        prefsMgr.addListener("show_passphrases", new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent evt) {
                boolean currentVal = Boolean.parseBoolean(evt.getNewValue());
                showPassphraseItem.setSelected(currentVal);
            }
        });
        showPassphraseItem.setSelected(prefsMgr.getAsBoolean("show_passphrases"));
        optionsMenu.add(showPassphraseItem);
        
        optionsMenu.add(new JSeparator());
        optionsMenu.add(configureSmartCardsAction);
        
            // Tools menu.  
		
                JMenu toolsMenu = new JMenu("Tools");
                if(!isMacOS) toolsMenu.setMnemonic(KeyEvent.VK_T);
                menuBar.add(toolsMenu);
                toolsMenu.add(actions.getAction("Create Keychain"));
                toolsMenu.add(actions.getAction("Open Keychain"));
                toolsMenu.add(actions.getAction("Import Keychain"));
                toolsMenu.add(manageKeychain);
		toolsMenu.addSeparator();
                toolsMenu.add(actions.getAction("Install"));
                toolsMenu.add(actions.getAction("Uninstall"));
                
                // Export the smart card certificate to the file system
                toolsMenu.addSeparator();
                final JMenuItem exportCac = new JMenuItem("Export CAC/PIV certificate");
                exportCac.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        doExport();
                    }
                });
                toolsMenu.add(exportCac);
                
                // Check for desktop support off the UI thread, shortly after
                // construction, since this can potentially block.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                    	if(!DESKTOP.isAvailable() ) {
                            LOGGER.info("Desktop support is not available");
                            
                            actions.setEnabled("Install", false);
                            actions.setEnabled("Uninstall", false);
                            exportCac.setEnabled(false);
                        }
                        else {
                            LOGGER.info("Desktop support is available");
                            
                            try {
                                if(DESKTOP.canInstall()) {
                                    // check if we already have an association for WZD
                                    boolean associationExists = DESKTOP.associationExists(Constants.FILETYPE_SINGLE);
                                    if(associationExists) {
                                        // Already installed; only allow uninstalling
                                        actions.setEnabled("Install", false);
                                        actions.setEnabled("Uninstall", true);
                                    }
                                    else {
                                        // Not installed; only allow installing
                                        actions.setEnabled("Install", true);
                                        actions.setEnabled("Uninstall", false);
                                    }
                                }
                                else {
                                    actions.setEnabled("Install", false);
                                    actions.setEnabled("Uninstall", false);
                                }
                                
                                // Exporting requires a configured smart card
                                boolean smartCardAvailable = SmartCard.getSmartCard().isConfigAvailable();

                                exportCac.setEnabled(smartCardAvailable);
                            }
                            catch(Exception e) { 
                            	LOGGER.warning("Error checking for desktop associations: " + e);
                            	e.printStackTrace();
                            	// When a check fails, Uninstall is disabled, but Install keeps its
                            	// previous state.
                            	actions.setEnabled("Uninstall", false);
                            }
                        }
                    }
                };
                Timer t = new Timer();
                t.schedule(task, 100);
		
		toolsMenu.add(actions.getAction(("Generate Passphrase")));
                
                // Help menu.
                JMenu helpMenu = new JMenu("Help");
                if(!isMacOS) helpMenu.setMnemonic(KeyEvent.VK_H);
                menuBar.add(helpMenu);
                helpMenu.add(actions.getAction("Help"));
                helpMenu.add(actions.getAction("Log"));
                helpMenu.add(actions.getAction("About"));
                helpMenu.add(actions.getAction("System Info"));
        
        mainFrame.addWindowListener(new GuiWindowListener());
        
        // Add a runtime listener to disable the menu bar if an operation is
        // running
        addRuntimeListener("operation_running", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The listener unboxes the new value directly, so "operation_running" must always
                // be set to a Boolean and never to null.
                boolean running = (Boolean)evt.getNewValue();
                if(running) {
                    menuBar.setEnabled(false);
                } else {
                    // The end status and the complete operation are read when "operation_running"
                    // turns false. Every caller sets "transform.end_status" before clearing the
                    // flag, because status is dereferenced here without a null check.
                    String operation = (String)getRuntimeValue("transform.complete_operation");
                    // Get status of operation
                    String status = (String) getRuntimeValue("transform.end_status");
                    LOGGER.info("exit status: " + status);
                    // If we were in web mode, then we exit
                    if(prefsMgr.get("gui_mode").equals(OpMode.WEB.toString()) &&
                    	!status.equals("error") && !status.equals("cancel")) 
                        operation = "exit";
                    // In web mode the operation and its end status are appended to the web log file.
                    if(webLogFile != null && prefsMgr.get("gui_mode").equals(OpMode.WEB.toString()))
                        try(FileWriter out = new FileWriter(webLogFile, true)) { out.write("operation=" + operation + " status=" + status + "\n"); }
                        catch(IOException e) { LOGGER.warning("Could not write the web log file: " + e); }
                    
                    if(operation != null && operation.equals("exit"))
                        if(!status.equals("error"))
                            System.exit(0);
                    // The menu bar is only re-enabled when the process did not exit above.
                    menuBar.setEnabled(true);
                }
            }
        });

        this.mainFrame.setMinimumSize(new Dimension(550, 550));
        this.mainFrame.setPreferredSize(new Dimension(550, 550));
        this.mainFrame.pack();
        // The frame is packed first so the preferred size is known before the minimum size is
        // applied.
        GuiUtils.fixMinimumFrameSize(this.mainFrame, this.mainFrame.getPreferredSize());

       	// Enable dynamic layout for smoother redraws
        this.mainFrame.getToolkit().setDynamicLayout(true);
        
        
	    // Let the platform choose where the main window opens.
	    this.mainFrame.setLocationByPlatform(true);

            // Instantiate the dictionary
            Dictionary.getDictionary();
            
            // Initialize failed files variable
            this.failedFiles = new LinkedList<File>();
            skippedFiles = new LinkedList<File>();

    }

    /**
     * Kicks off the UI code.  It assumes that any CLI-based options have already
     * been handled and the correct mode was selected.
     * 
     * <code>
     * Options: [-s] [-c] ([-w] [logfile])
     * </code>
     * 
     * @param cmdLine The contents of the command line arguments.
     */
    public static void startGUI(CommandLine cmdLine) {
        // Set the log level
        if(cmdLine.hasOption('v'))
            LOGGER.setLevel(Level.FINEST);
        else 
            LOGGER.setLevel(Level.INFO);
        
        // Check for GUI options
        boolean smartOp;
        boolean compress;
        boolean webMode;
        String webLog;
        String keychainFile;
        List<File> files;
        
        // The -s option starts the 'smart operation' mode
        smartOp = cmdLine.hasOption('s');
        
        // The -c option forces compression to be performed
        compress = cmdLine.hasOption('c');
        
        // If the -w option is set, then it is started in web mode
        webMode = cmdLine.hasOption('w');
        webLog = "";
        if(webMode) {
             webLog = cmdLine.getOption('w').getArg();
        }
        final String finalWebLog = webLog;
        
        // If the default keychain is set, then it is opened upon application
        // initialization.
        keychainFile = null;
        if(cmdLine.hasOption('y'))
            keychainFile = cmdLine.getOption('y').getArg();
        final String keychain = keychainFile;
        
        // Collect any files given on the command line.
        files = new LinkedList<File>();
        if(cmdLine.hasOperands()) {
            for(String fName : cmdLine.getOperands()) {
                files.add(new File(fName));
            }
        }
        final List<File> finalFiles = files;
        
        // Pick the GUI look and feel based on the system and available look
        // and feel support options.
        try { 
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        catch(Exception e) {
            LOGGER.warning("Failed to set system look and feel");
        }
        
        try {
            // Now that we are using the local operating system UI, we can
            // configure the UI.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JFrame frame = new JFrame();
                    GuiMode encWizard = new GuiMode(frame);
                    
                    // Make sure we only load escrow keys at this point in the
                    // process
                    try {
                        if(EscrowKeyManager.getManager().containsKeys()) {
                            String title = frame.getTitle();
                            String identifier = EscrowKeyManager.getManager().identifier();
                            // Only the last eight characters of a longer identifier go into the
                            // title, to keep it short. Identifiers of eight characters or fewer
                            // are shown whole.
                            if(identifier.length() > 8) {
                                title += " - ESCROW (" + identifier.substring(identifier.length() - 8) + ")";
                            }
                            else {
                                title += " - ESCROW (" + identifier + ")";
                            }
                            frame.setTitle(title);
                            encWizard.setMainPanelText("<html><center>To encrypt or decrypt files, drag them into<br>this window and use the buttons below.<br><br>This version of Encryption Wizard uses escrow keys.<br></center></html>");
                        }
                    }
                    catch(Exception e) {
                        LOGGER.warning("Error loading escrow keys from jar. Escrow keys not used.");
                    }
                    
                    // Handle compression
                    encWizard.setRuntimeValue("output.compress", new Boolean(compress));
                    
                    // Set the mode
                    if(webMode) {
                        encWizard.setGuiMode("web");
                        encWizard.setWebLogFile(new File(finalWebLog));
                    }
                    else {
                        encWizard.setGuiMode("standard");
                    }
                    
                    // Add files
                    if(finalFiles != null) {
                        encWizard.addFiles(finalFiles);
                    }
                    
                    // In smart mode the frame is shown by doSmartOperation instead, and the
                    // keychain prompts are skipped entirely.
                    if(smartOp) {
                        encWizard.doSmartOperation();
                    } else {
                        frame.setVisible(true);
                        
                        // Open the default keychain file if needed.
                        if(null != keychain) {
                            File keychainFile = null;
                            try {
                                keychainFile = new File(keychain);
                                if(keychainFile.exists() && keychainFile.canRead()) {
                                    JOptionPane.showMessageDialog(frame, "Opening default keychain: " + keychainFile.getName(), "Open Keychain", JOptionPane.INFORMATION_MESSAGE);
                                    KeychainManager.getKeychainManager().openKeychain(frame, keychainFile);
                                }
                            }
                            catch(SecurityException e) {
                                JOptionPane.showMessageDialog(frame, "Unable to access " + keychainFile + " due to a security exception.  Please make sure that you have the correct permissions to the file.", "Read Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        
                        // Check the directory for any keychain files
                        File startDir = new File(".");
                        // listFiles returns null if the working directory cannot be read, in which
                        // case the following loop throws.
                        File[] keychainFiles = startDir.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                if(name.endsWith(".wzk")) return true;
                                return false;
                            }
                        });
                        for(File keychainFile : keychainFiles) {
                            try {
                                if(keychainFile.exists() && keychainFile.canRead()) {
                                    int status = JOptionPane.showConfirmDialog(frame, "Would you like to open the keychain file: " + keychainFile.getName(), "Open Keychain", JOptionPane.YES_NO_OPTION);
                                    // With YES_NO_OPTION, OK_OPTION has the same value as
                                    // YES_OPTION, so a yes answer opens the keychain.
                                    if(status == JOptionPane.OK_OPTION) KeychainManager.getKeychainManager().openKeychain(frame, keychainFile);
                                }
                            }
                            catch(SecurityException e) {
                                JOptionPane.showMessageDialog(frame, "Unable to access " + keychainFile + " due to a security exception.  Please make sure that you have the correct permissions to the file.", "Read Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        
                        // Update the Manage keychain area
                        encWizard.updateManageKeychainMenu();
                    }
                }
            });
        } catch(Exception e) {
            Throwable cause = e;
            if(e instanceof InvocationTargetException) {
                cause = e.getCause();
            }
            System.err.println("Caught exeception while initializing UI: " + cause);
            cause.printStackTrace();
        }
    }
    
    /** 
     *  <p>This sets up an application-wide progress panel that is used by all operations to show progress through bulk operations.
     *  It does not belong to a transaction set; it is shared.</p>
     */
    protected void initProgressPanel() {
        // The progress panel is created only once. The runtime listeners are added inside this
        // check, so they are registered a single time no matter how often this is called.
        if(null == progressPanel) {
            // Lazily instantiate the progress panel.
            progressPanel = ProgressPanel.getProgressPanel();
            progressPanel.setVisible(false);
        
            // Update the progress panel when a progress event is sent
            addRuntimeListener("progress.note", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                	// Notes are wrapped in HTML so the red markup used for erased files is
                	// rendered.
                	String str = String.format("<html>%s</html>", (String)evt.getNewValue());
                    progressPanel.setProgressNote(str);
                }
            });
            
            addRuntimeListener("progress.percent_complete", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    double pctComplete = (Double)evt.getNewValue();
                    progressPanel.setPercentComplete(pctComplete);
                }
            });
            
        }
    }

    /** 
     *  <p>getFileFilter:  Returns a generic file filter for a given extension.</p>
     *  
     *  @param extensions The extensions for which this file filter can choose files
     *  
     *  @return A file filter for the extension
     */
    protected FileFilter getFileFilter(final String[] extensions) {
        if(null == fileFilters) fileFilters = new HashMap<String, FileFilter>();
        
        // Normalize each extension
        for(int i=0; i<extensions.length; i++)
            extensions[i] = FileUtils.normalizeExtension(extensions[i]);
        
        // Sort the extensions and join them to make a unique filter ID
        Arrays.sort(extensions);
        // The key is independent of order and case style. For example, {"wzd","WZA"} and
        // {"wza","wzd"} both map to one key, provided normalization folds case.
        String filterId = StringUtils.join(extensions, ",");
        
        if(fileFilters.containsKey(filterId))
            return fileFilters.get(filterId);
        
        FileFilter ef = new FileFilter() {
            public boolean accept(File file) {
                for(String ext : extensions) {
                    if(FileUtils.hasExtension(file, ext))
                        return true;
                }
                
                return false;
            }
        };
        
        fileFilters.put(filterId, ef);
        
        return ef;
    }
    
    protected FileFilter getFileFilter(final String extension) {
        if(null == fileFilters) fileFilters = new HashMap<String, FileFilter>();
        
        String normExt = FileUtils.normalizeExtension(extension);
        
        // Single-extension filters share the cache with multi-extension ones. One extension yields
        // the same key as a one-element array, so both overloads can return the same filter.
        if(fileFilters.containsKey(normExt))
            return fileFilters.get(normExt);
        
        FileFilter ef = new FileFilter() {
            public boolean accept(File file) {
                if(FileUtils.hasExtension(file, normExt)) return true;
                
                return false;
            }
        };
        
        fileFilters.put(normExt, ef);
        
        return ef;
    }

    /**
     * Displays the help dialog.  This should be called only from within the
     * event dispatch thread.
     */
    protected void showHelpDialog() {
        HelpDialog helpDialog = null;
        
        // Check if it is already instantiated
        if(!ComponentManager.getManager().containsKey("dialogs.help")) {
            // We need to instantiate it now.
            try {
                LOGGER.fine("creating help dialog");
                helpDialog = new HelpDialog(mainFrame, SysUtils.getResource("help/index.html"));
                ComponentManager.getManager().put("dialogs.help", helpDialog);
            }
            catch(IOException e) {
                LOGGER.warning("Error loading help: " + e);
                return;
            }
        }
        else {
            // It is already instantiated.
            helpDialog = (HelpDialog)ComponentManager.getManager().get("dialogs.help");
        }
        
        // We have the dialog.  Open it.
        LOGGER.fine("about to set help dialog visible");
        helpDialog.setVisible(true);
    }
    
    /**
     * Displays the log dialog.
     */
    protected void showLogDialog() {
    	LogDialog dialog = null; 
    	
    	// check if dialog has been instantied yet
    	if(ComponentManager.getManager().containsKey("dialogs.log")) {
    		dialog = (LogDialog)ComponentManager.getManager().get("dialogs.log");
    	}
    	else {
    		dialog = new LogDialog(mainFrame, logListModel);
    		ComponentManager.getManager().put("dialogs.log",dialog);	
    	}
    	
    	dialog.setSize(500,300);
    	dialog.setVisible(true);
    }

    /**
     * Displays an 'about' dialog with the version string and, if escrow keys
     * are present, their fingerprint.
     */
    protected void showAboutDialog() {
        DecoratedLabel label = null;
        
        // Check if it is already instantiated
        if(ComponentManager.getManager().containsKey("dialogs.about")) {
            label = (DecoratedLabel)ComponentManager.getManager().get("dialogs.about");
        }
        else {
            // The HTML text of the about page
            String texts = null;
            try {
                    // An about page is chosen per short name, with a default page when none is
                    // set. If loading fails, texts stays null, the escrow step then fails and
                    // logs, and the label is shown without text.
                    if (null != SHORT_NAME && SHORT_NAME.length() > 0 ) {
                        texts = SysUtils.loadTextResource("res" + String.format( "/about_%s.html", SHORT_NAME.toLowerCase() ) );
                    } else {
                        texts = SysUtils.loadTextResource("res/about_default.html");
                    }
            } catch(Exception e) {
                LOGGER.warning("Error loading 'about' page: " + e);
            }
            // are we dealing with escrow?
            try {
                if ( EscrowKeyManager.getManager().containsKeys() ) {
                    // enhance the about with infor about the escrowed keys
                    int lastTag = texts.indexOf( "</body>");
                    String start = texts.substring( 0, lastTag );
                    texts = start + "<br><p>This version of encryption wizard uses an escrow key with the following SHA1 fingerprint:<br>" +
                    EscrowKeyManager.getManager().identifier() + "</p></body></html>";
                }
            } catch ( Exception ex) { 
                LOGGER.warning( "Unable to access escrow keys." );
            }
            
            // The page text is used as a format string with the version as its only argument, so
            // any literal percent sign in it must be escaped.
            label = new DecoratedLabel(texts != null ? String.format(texts,Constants.VERSION) : "", GuiUtils.loadImageIcon("res/" + "landelia_bg_small.png"));
        }
        
        // We have the label.  Open it.
        showMessageDialog(label, "About", JOptionPane.PLAIN_MESSAGE);
    }
    
    protected void showMessageDialog(Object message, String title, int mode) {
        // Show a dialog and wrap the text
        JOptionPane optionsPane = new JOptionPane(message,mode) {
        	@Override
        	public int getMaxCharactersPerLineCount() {
        	    // Message text wraps at 66 characters per line.
        	    return 66;
        	}
        };
        JDialog dialog = optionsPane.createDialog(mainFrame, title);
        dialog.setVisible(true);
        
    }
    
    protected ArchivePanel getArchivePanel() {
        ArchivePanel archivePanel = new ArchivePanel("Specify a name for your archive", ".wza");
        String path = null;
        try {
            path = DESKTOP.getDesktopPath();
        }
        catch ( Exception ex ) {  }
        
        if(null == path) {
            LOGGER.warning("Could not find desktop path--using home directory");
            
            String userHome = System.getProperty("user.home");
            
            archivePanel.setBasePath(userHome);
            archivePanel.setHelpText("If you do not specify a full path for your archive, it will be created in your home directory (" + userHome + ").");
        }
        else {
            archivePanel.setBasePath(path);
            archivePanel.setHelpText("If you do not specify a full path for your archive, it will be created on your desktop.");
        }
        
        // This falls back to false when no compression value has been stored yet.
        boolean compressSelected = (Boolean)this.getRuntimeValue("output.compress", new Boolean(false));
        archivePanel.setCompressEnabled(compressSelected);
        
        return archivePanel;
    }
    
    protected JFileChooser getFileChooser(boolean multiSelect) {
        JFileChooser chooser = null;
        
        if(ComponentManager.getManager().containsKey("file chooser")) {
            // An object exists in the component manager
            chooser = (JFileChooser)ComponentManager.getManager().get("file chooser");
        }
        else {
            chooser = new JFileChooser();
            ComponentManager.getManager().put("file chooser", chooser);
        }
        
        chooser.setMultiSelectionEnabled(multiSelect);
        
        return chooser;
    }
    
    /**
     * Configures the given transformer to work with GUI beans, like the
     * progress panel.
     * @param transformer
     *         The transformer to configure.
     */
    protected void configureTransformer(WzdTransformer transformer) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Watch files being processed by the transform
        transformer.addPropertyChangeListener("file_processing", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Update the progress panel when files are handled
                File newFile = (File)evt.getNewValue();
                setRuntimeValue("progress.note", newFile.getName());
            }
        });
        
        // Watch files being erased. 
        transformer.addPropertyChangeListener("file_erasing", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Update the progress panel when files are handled
                File newFile = (File)evt.getNewValue();
                // Files being erased are shown in red to set them apart from files being
                // transformed.
                setRuntimeValue("progress.note", String.format("<font color=\"red\">%s</font>", newFile.getName()));
            }
        });

        // Watch files as they are replaced
        transformer.addPropertyChangeListener("file_transformed", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Remove the old file and add the new one
                EWFile oldFile = fileListModel.findMatchingFile(((File)evt.getOldValue()).getAbsolutePath());
                EWFile newFile = fileListModel.findMatchingFile(((File)evt.getNewValue()).getAbsolutePath());
                
                // If the new file isn't in the model, create it using the old one's base directory.
                if(null == newFile) newFile = new EWFile((File)evt.getNewValue(), oldFile.getBaseDirectory());
                
                // Attempt to replace.  At the end of this, the app should have
                // only the new files and not the old ones.
                if(!fileListModel.replace(oldFile, newFile)) fileListModel.remove(oldFile);
                fileListModel.sort();
                mainFrame.repaint();
            }
        });
        
        // Watch files as they fail.
        transformer.addPropertyChangeListener("file_failed", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                LOGGER.warning(String.format("Failed to transform %s", evt.getNewValue()));
                failedFiles.add((File)evt.getNewValue());
            }
        });
        
        //log all skipped files
        transformer.addPropertyChangeListener("file_skipped", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                LOGGER.info("Skipped " + evt.getNewValue());
                skippedFiles.add((File)evt.getNewValue());
            }
        });
        
        // Set up the progress.
        transformer.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                double newPct = (Double)evt.getNewValue();
                
                setRuntimeValue("progress.percent_complete", newPct);
            }
        });
        
        // Set up secure erasing support
        transformer.setSecureErase(PreferenceManager.getPreferences().getAsBoolean("delete_files.securely"));
    }

    protected void updateStateFromFiles(String sourceName) {
        LOGGER.finer("updateStateFromFiles called from '" + sourceName + "'");
        
            // The three branches follow the rule that an empty selection means the whole list.
            // Actions are therefore enabled from the full model when nothing is selected, and from
            // the selected files otherwise.
            if(fileListModel.isEmpty()) {
                // There are no list items.  Disable the "select" actions.
                fileListBox.setNoteVisible(true);
                
                actions.setEnabled("Select encrypted", false);
                actions.setEnabled("Select unencrypted", false);
                actions.setEnabled("Decrypt", false);
                actions.setEnabled("Encrypt", false);
                actions.setEnabled("Archive", false);
                actions.setEnabled("Expand", false);
            }
            else if(fileList.getSelectedIndices().length == 0) {
                // There are no selected files.  Enable the actions based on the
                // file list model as a whole.
                fileListBox.setNoteVisible(false);
                
                boolean containsEncrypted = fileListModel.containsEncrypted();
                boolean containsUnencrypted = fileListModel.containsUnencrypted();
                
                actions.setEnabled("Select encrypted", containsEncrypted);
                actions.setEnabled("Select unencrypted", containsUnencrypted);
                actions.setEnabled("Encrypt", true);
                actions.setEnabled("Decrypt", containsEncrypted);
                actions.setEnabled("Archive", true);
                
                // This is a special case.  We enable the expand option
                // whenever a single archive is in the list.
                if(fileListModel.size() == 1)
                    actions.setEnabled("Expand", containsEncrypted);
                else
                    actions.setEnabled("Expand", false);
            }
            else {
                // There are selected files.  We'll set the actions based
                // specifically on those files.
                int[] indices = fileList.getSelectedIndices();
                boolean containsEncrypted = false;
                boolean containsUnencrypted = false;
                for(int i=0; i<indices.length; i++) {
                    EWFile currFile = fileListModel.get(indices[i]); 
                    if(currFile.isEncrypted()) containsEncrypted = true;
                    if(!currFile.isEncrypted()) containsUnencrypted = true;
                }
                
                // The select actions always reflect the whole model, even when a selection is
                // present.
                actions.setEnabled("Select encrypted", fileListModel.containsEncrypted());
                actions.setEnabled("Select unencrypted", fileListModel.containsUnencrypted());

                if(containsEncrypted && containsUnencrypted) {
                    actions.setEnabled("Encrypt", true);
                    actions.setEnabled("Decrypt", true);
                    actions.setEnabled("Archive", true);
                	actions.setEnabled("Expand", false);
                }
                else if(containsEncrypted) {
                    actions.setEnabled("Encrypt", true);
                    actions.setEnabled("Decrypt", true);
                    actions.setEnabled("Archive", true);
                    // Expand requires exactly one selected file, and that file must be encrypted.
                    if(indices.length == 1) {
                	actions.setEnabled("Expand", true);
                    }
                    else {
                	actions.setEnabled("Expand", false);
                    }
                }
                else {
                    actions.setEnabled("Encrypt", true);
                    actions.setEnabled("Decrypt", false);
                    actions.setEnabled("Archive", true);
                    actions.setEnabled("Expand", false);
                }
            }
    }

    protected void doSelect(boolean encrypted) {
        // Get the indices of the matching objects and switch them on
        ArrayList<Integer> validIndices = new ArrayList<Integer>();
        for(int i=0; i<fileListModel.size(); i++) {
            EWFile currObj = fileListModel.get(i);
            if(currObj.isEncrypted() == encrypted) {
                validIndices.add(i);
            }
        }
    
        // Store the indices into an integer array
        int[] indices = new int[validIndices.size()];
        for(int i=0; i<validIndices.size(); i++)
            indices[i] = validIndices.get(i);
        
        try {
            fileList.setValueIsAdjusting(true);
            fileList.setSelectedIndices(indices);
        }
        finally {
            fileList.setValueIsAdjusting(false);
        }
    }
    
    public void doSelectEncrypted() { 
        doSelect(true);
    }

    public void doSelectUnencrypted() { 
        doSelect(false);
    }

    protected void doAddFile() {
        // Create a file chooser and attempt to get a list of files
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setMultiSelectionEnabled(true);
        
        // This allows directories and files to be chosen
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        
        int status = JFileChooser.CANCEL_OPTION;
        
        try {
            // Show the open dialog
            status = chooser.showOpenDialog(mainFrame);
        }
        catch(Exception e) {
            LOGGER.warning("Error adding file(s): " + e);
            return;
        }
        
        // If a file was approved, add the list of files to our map
        if(JFileChooser.APPROVE_OPTION == status) {
            LOGGER.fine("User picked files");
            
            // Load the files in a SwingWorker.
            if(chooser.isMultiSelectionEnabled())
                addFileTask = new AddFileTask(chooser.getSelectedFiles(), fileListModel);
            else
                addFileTask = new AddFileTask(chooser.getSelectedFile(), fileListModel);
            
            addFileTask.addPropertyChangeListener(new PropertyChangeListener() {
               public void propertyChange(PropertyChangeEvent evt) {
                   // Only state changes are handled. The property events fired by the add task use
                   // the same listener channel, which is why other values are skipped here.
                   if(!(evt.getNewValue() instanceof SwingWorker.StateValue)) return;
                   
                   SwingWorker.StateValue newState = (SwingWorker.StateValue)evt.getNewValue();
                   if(SwingWorker.StateValue.DONE == newState) {
                       addFileComplete();
                   }
               }
            });
            
            // Make sure to update the list as it goes.
            addFileTask.addPropertyChangeListener("file_loading", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    setRuntimeValue("progress.note", "Loading " + evt.getNewValue());
                }
            });
            
            // Hook into the percent change so we can update the UI as the files
            // are added.
            addFileTask.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    double pctComplete = (Double)evt.getNewValue();
                    
                    setRuntimeValue("progress.percent_complete", pctComplete);
                }
            });
            
            // If the glass pane hasn't been initialized, do so now.
            if(progressPanel == null)
                initProgressPanel();
            
            // Set the glass pane and attach a cancel listener
            mainFrame.setGlassPane(progressPanel);
            progressPanel.setVisible(true);
            progressPanel.setMessage("Loading files...");
            progressPanel.addCancelListener(new ActionListener() {
               public void actionPerformed(ActionEvent evt) {
                   addFileTask.cancel(true);
               }
            });
            
            // Run the task
            enableBatchUpdateMode();
            addFileTask.execute();
        }
    }
    
    /**
     * This undoes what doAddFile set up, then clears the selection so the action state is
     * recomputed for the whole list.
     */
    private void addFileComplete() {
        disableBatchUpdateMode();
        progressPanel.setVisible(false);
        // Make sure to deselect any selected items
        fileList.clearSelection();
        fileListModel.sort();
        updateStateFromFiles("addFileComplete");
        mainFrame.repaint();
    }

    /**
     * Entries whose files no longer exist are collected first and removed afterward, so the list
     * is never changed while it is being iterated.
     */
    protected void doRefreshList() {
        // The list can hold files that are missing on the system but still show in the list.
        // This removes files that are no longer on the file system.
        ArrayList<EWFile> missingFiles = new ArrayList<EWFile>();
        for(int i=0; i < fileListModel.getSize(); i++) {
            EWFile existingFile = fileListModel.get(i);
            if( !existingFile.getFile().exists() ) {
                missingFiles.add(existingFile);
            }
        }
        // Remove missing files from list.
        for(EWFile missingFile : missingFiles) {
            fileListModel.remove(missingFile);
        }
        fileListModel.sort();
    }

    public void updateManageKeychainMenu() {
        // The menu is rebuilt from the manager's current list of names. When no keychain is open,
        // the menu is disabled.
        if(KeychainManager.getKeychainManager().getNumOpenKeychains() > 0) {
            // Rebuild the menu from the currently open keychains
            manageKeychain.setEnabled(true);
            manageKeychain.removeAll();
            for(String keychainName : KeychainManager.getKeychainManager().getKeychainNames()) {
                JMenuItem item = new JMenuItem(keychainName);
                item.addActionListener(manageKeychainAction);
                manageKeychain.add(item);
            }
        }
        else {
            manageKeychain.setEnabled(false);
        }
        
    }

    protected void updateFileListNameStyle(String styleName) {
        NameStyle style = null;
        
        // Only a null style name is caught. An unknown name throws IllegalArgumentException from
        // valueOf and propagates.
        try {
            style = NameStyle.valueOf(styleName);
        }
        catch(NullPointerException e) {
            LOGGER.warning("Error during name style update: " + e);
            return;
        }
        
        // Set the style in the renderer
        fileListRenderer.setNameStyle(style);
        
        Comparator comparator = null;
        switch(style) {
            case NAME:
                comparator = FileUtils.getEWNameComparator();
                break;
            case RELATIVE_PATH:
                comparator = FileUtils.getEWPathComparator();
                break;
            default:
                comparator = FileUtils.getEWPathComparator();
                break;
        }
        
        fileListModel.setSecondaryComparator(comparator);
        fileListModel.sort();
    }

    protected void doInstall() {
        int choice = JOptionPane.showConfirmDialog(
            mainFrame,
            "<html>The installation process will modify the Windows registry to associate<br>" +
            ".WZD, .WZA, and .WZK files with Encryption Wizard.&nbsp;&nbsp;It will also store a local<br>" +
            "copy of Encryption Wizard in your Application Data directory.<br><br>" +
            "To execute the installation process, press the OK button.",
            "Install Encryption Wizard",
            JOptionPane.OK_CANCEL_OPTION
        );
        // Only OK continues; closing the dialog counts as cancel.
        if(choice != JOptionPane.OK_OPTION) return;
        
        LOGGER.info("Beginning install process");
        
        // Disable the install button and enable the uninstall button
        actions.setEnabled("Install", false);
        actions.setEnabled("Uninstall", true);
        
        final SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {
            @Override
            public Boolean doInBackground() {
                // Steps for installation:
                // 1.  Create the local app directory from which the app runs
                // 2.  Copy the application jar and icon to the app directory
                // 3.  Associate the file extensions with the app
                try {
                	// Create the application folder where we will store our files for running
                    String appDirPath = DESKTOP.getApplicationDataPath("EncryptionWizard");
                    
                    File appDir = new File(appDirPath);
                    if(!appDir.exists()) {
                        if(!appDir.mkdir()) {
                            LOGGER.warning("Error creating application directory");
                            throw new Exception();
                        }
                    }
                    
                    // Store the application JAR
                    String savedJarPath = FileUtils.saveResourceToFile(SysUtils.getContainingJarUrl(getClass()), appDirPath);
                    LOGGER.info("Stored application JAR at " + savedJarPath);
                    
                    // Store the application icon
                    String iconName = ICON_NAME + "." + DESKTOP.getIconExtension();
                    String savedIconPath = FileUtils.saveResourceToFile(SysUtils.getResource("res/" + iconName), appDirPath);
                    LOGGER.info("Stored icon at " + savedIconPath);
                    
                    // Create the association
                    String javaHomePath = System.getProperty("java.home");
                    // The association starts javaw.exe from the running JRE, passing the installed
                    // jar and the file in "%1". Data files open with "-s" for a smart operation,
                    // and keychains open with "-y".
                    File javawFile = new File(new File(javaHomePath, "bin"), "javaw.exe");
                    
                    Command command = new Command("open", javawFile.getPath(), new String[] { "-jar", savedJarPath, "-s", "%1" });
                    Command[] commands = new Command[] { command };
                    
                    DESKTOP.makeAssociation(Constants.FILETYPE_SINGLE, savedIconPath, commands);
                    LOGGER.info("Made association for " + Constants.FILETYPE_SINGLE + ": " + command);
                    
                    DESKTOP.makeAssociation(Constants.FILETYPE_ARCHIVE, savedIconPath, commands);
                    LOGGER.info("Made association for " + Constants.FILETYPE_ARCHIVE + ": " + command);

                    // Also open keychain files with Encryption Wizard.
                    Command kcCommand = new Command("open", javawFile.getPath(), new String[] { "-jar", savedJarPath, "-y", "%1" });
                    // The command array is reused, and its only entry is swapped for the keychain
                    // command.
                    commands[0] = kcCommand;
                    
                    DESKTOP.makeAssociation(Constants.FILETYPE_KEYCHAIN, savedIconPath, commands);
                    LOGGER.info("Made association for " + Constants.FILETYPE_KEYCHAIN + ": " + kcCommand);
                    
                    // Install the Send To shortcut
                    if(DESKTOP instanceof WindowsDesktopProvider) {
                        // Backslashes are doubled before they are placed in the shortcut strings.
                        // For example, "C:\a" becomes "C:\\a".
                        String iconStr = String.format("%s, 0", savedIconPath.replace("\\", "\\\\"));
                        String contents = String.format("-jar \\\"%s\\\"", savedJarPath.replace("\\", "\\\\"));
                        
                        if(((WindowsDesktopProvider)DESKTOP).createSendToShortcut("Encryption Wizard", "javaw.exe", iconStr, contents, "Encryption Wizard", null))
                            LOGGER.info("Stored Send To shortcut");
                        else
                            LOGGER.warning("Problem installing Send To shortcut");
                    }
                    
                    // Re-enable and disable the appropriate buttons
                    actions.setEnabled("Install", false);
                    actions.setEnabled("Uninstall", true);
                    
                    LOGGER.info("Wizard installed successfully");
                    showMessageDialog("Encryption Wizard was successfully installed.  Support files are located at " + appDir + ".", "Success!", JOptionPane.INFORMATION_MESSAGE);
                    return true;
                }
                catch(Exception e) {
                    // Re-enable and disable the appropriate buttons
                    actions.setEnabled("Install", true);
                    actions.setEnabled("Uninstall", false);
                    
                    LOGGER.warning("Error during installation: " + e);
                    LOGGER.warning("There were problems installing Encryption Wizard");
                    showMessageDialog("There were errors installing Encryption Wizard.  Please view the log for more details.", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        };
        worker.execute();
    }

    protected void doUninstall() {
        LOGGER.info("Beginning uninstall process");
        
        // Disable both install buttons until after this step completes
        actions.setEnabled("Install", false);
        actions.setEnabled("Uninstall", false);
        
        final SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {
            @Override
            public Boolean doInBackground() {
                // Steps for uninstallation:
                // 1.  Remove registry entries for WZD/WZA/WZK association
                // 2.  Remove the application jar and icon from the app directory
                // 3.  Delete the local app directory from which the app runs
                
                // Log when we encountered some type of error so we can give
                // feedback to the user.
                boolean somethingFailed = false;
                
                // This tells us if we were not able to remove some files.
                boolean fileInUse = false;
                
                File appDir = null;
                try {
                	// The application folder where our files are stored
                    String appDirPath = DESKTOP.getApplicationDataPath("EncryptionWizard");
                    
                    // Remove the application icon
                    try {
                        String iconName = ICON_NAME + "." + DESKTOP.getIconExtension();
                        File iconFile = new File(appDirPath, iconName);
                        LOGGER.info("Removing " + iconFile);
                        // A missing icon counts as already removed.
                        if(iconFile.exists() && !iconFile.delete()) {
                            LOGGER.warning("Error removing icon");
                            somethingFailed = true;
                        }
                        else {
                            LOGGER.info("Removed application icon");
                        }
                    }
                    catch(Exception e) {
                        LOGGER.warning("Error generating icon URL: " + e);
                        somethingFailed = true;
                    }
                    
                    // Break associations
                    try {
                        DESKTOP.breakAssociation(Constants.FILETYPE_SINGLE);
                        LOGGER.info("De-associated WZD files");
                    }
                    catch(DesktopException e) {
                        LOGGER.warning("Error breaking WZD association: " + e);
                        somethingFailed = true;
                        
                    }
                    
                    try {
                        DESKTOP.breakAssociation(Constants.FILETYPE_ARCHIVE);
                        LOGGER.info("De-associated WZA files");
                    }
                    catch(DesktopException e) {
                        LOGGER.warning("Error breaking WZA association: " + e);
                        somethingFailed = true;
                    }
                    
                    try {
                        DESKTOP.breakAssociation(Constants.FILETYPE_KEYCHAIN);
                        LOGGER.info("De-associated WZK files");
                    }
                    catch(DesktopException e) {
                        LOGGER.warning("Error breaking WZK association: " + e);
                        somethingFailed = true;
                    }
                    
                    // Uninstall the Send To shortcut
                    if(DESKTOP instanceof WindowsDesktopProvider) {
                        if(((WindowsDesktopProvider)DESKTOP).deleteSendToShortcut("Encryption Wizard"))
                            LOGGER.info("Removed Send To shortcut");
                        else {
                            LOGGER.warning("Problem removing Send To shortcut");
                            somethingFailed = true;
                        }
                    }
                    
                    // Remove the application JAR
                    String savedJarPath = null;
                    try {
                        String jarFileName = SysUtils.getContainingJarUrl(getClass()).getPath();
                        String[] jfnParts = jarFileName.split("/");
                        // Only the last path segment of the running jar's URL is kept. The copy in
                        // the application directory was stored under that name.
                        if(1 < jfnParts.length) jarFileName = jfnParts[jfnParts.length - 1];
                        savedJarPath = new File(appDirPath, jarFileName).getPath();
                        
                        File jarFile = new File(savedJarPath);
                        if(jarFile.exists()) {
                            if(!jarFile.delete()) {
                                LOGGER.info("Application JAR could not be deleted");
                                fileInUse = true;
                            }
                            else
                                LOGGER.info("Removed application JAR");
                        }
                    }
                    catch(Exception e) {
                        LOGGER.warning("Error removing application JAR: " + e);
                        somethingFailed = true;
                    }
                    
                    appDir = new File(appDirPath);
                    try {
                        if(appDir.exists()) {
                            // A directory that still holds entries is left in place and reported
                            // as in use rather than as a failure.
                            if(0 < appDir.list().length) {
                                // We may actually have files still remaining that weren't
                                // created by us.
                                LOGGER.warning("Application directory isn't empty");
                                fileInUse = true;
                            }
                            else {
                                if(!appDir.delete()) {
                                    LOGGER.info("Application directory could not be deleted");
                                    fileInUse = true;
                                }
                                else
                                    LOGGER.info("Removed application directory");
                            }
                        }
                    }
                    catch(Exception e) {
                        LOGGER.warning("Error removing application directory: " + e);
                        somethingFailed = true;
                    }
                }
                catch(Exception e) {
                    LOGGER.warning("Uncaught exception: " + e);
                    somethingFailed = true;
                }
                finally {
                    // Display the result of the uninstall and enable the correct buttons
                    if(somethingFailed) {
                        showMessageDialog("There were problems uninstalling Encryption Wizard.  Please view the log for more details.", "Error", JOptionPane.ERROR_MESSAGE);
                        LOGGER.info("There were problems uninstalling Encryption Wizard");
                    }
                    else {
                        LOGGER.info("Encryption Wizard uninstalled successfully");
                        
                        String successMessage = null;
                        if(fileInUse) {
                            successMessage = "Encryption Wizard was successfully uninstalled, but files at " + appDir + " are currently in use and could not be removed.  They may be safely deleted when Encryption Wizard is closed.";
                        }
                        else {
                            successMessage = "Encryption Wizard was successfully uninstalled.";
                        }
                        
                        showMessageDialog(successMessage, "Success!", JOptionPane.INFORMATION_MESSAGE);
                    }
                    
                    actions.setEnabled("Install", true);
                	actions.setEnabled("Uninstall", false);
                }
                
                if(somethingFailed) return false;
                return true;
            }
        };
        
        worker.execute();
    }
    
    /** 
     * This will start the user in a smart operation mode.  If there are WZD
     * files, then they will be decrypted; if WZA files, then they will be
     * expanded; otherwise, the files will be encrypted.
     */
    protected void doSmartOperation() {
        // Start by showing the main window
        mainFrame.setVisible(true);
        
        // We are expected to exit, so set that here
        setRuntimeValue("transform.complete_operation", "exit");

        // A smart operation always ends the process when there is nothing to do or when the file
        // mix is ambiguous. Otherwise it picks the operation from the extensions: a single archive
        // is expanded, encrypted files are decrypted, and anything else is encrypted.
        if(fileListModel.size() == 0) {
            LOGGER.info("No files; nothing to do");
            System.exit(0);
        }
        // Check if this is actually an archive file
        else if(fileListModel.size() == 1) {
            if(fileListModel.containsExtension(".wza"))
                doExpand();
            else if(fileListModel.containsExtension(".wzd"))
                doDecrypt();
            else doEncrypt();
        }
        else if(fileListModel.getNumberOfExtensions() == 1) {
            // Several archives are never expanded together, because expansion works on one archive
            // at a time.
            if(fileListModel.containsExtension(".wza")) {
                LOGGER.info("Multiple archives; don't know what to do");
                System.exit(0);
            }
            else if(fileListModel.containsExtension(".wzd"))
                doDecrypt();
            else doEncrypt();
        }
        else if(fileListModel.containsExtension(".wza") || fileListModel.containsExtension(".wzd")) {
            LOGGER.info("Multiple extensions with encrypted files; don't know what to do");
            System.exit(0);
        }
        else doEncrypt();
    }
    
    // Encrypt
    protected void doEncrypt() {
        // The flag is raised first so the menu bar is disabled while the wizards run. Every return
        // path below has to set an end status and lower the flag again, or the menu bar stays
        // disabled.
        setRuntimeValue("operation_running", true);

        try {
            // Get the files to process
            EWFile[] ewFiles = getEWFilesToProcess(false);
            
            // Ask for the primary output location, if needed
            String selectedOutputPath = null;
            if(PreferenceManager.getPreferences().getAsBoolean("files.ask_save")) {
                FilePanel panel = null;
                // With more than one file a directory is requested; with exactly one a file or
                // directory is requested. If the list is empty, ewFiles[0] throws, and the catch
                // below reports it as an error.
                if(ewFiles.length > 1) {
                    // Ask for an output directory
                    String basePath = FileUtils.getEWBasePath(Arrays.asList(ewFiles));
                    panel = new FilePanel("Specify directory to encrypt files.", JFileChooser.DIRECTORIES_ONLY, basePath);
                    panel.setFilename(basePath);
                    panel.setHelpText("Files will be encrypted to the specified directory with the encrypted file name plus the .wzd extension.");
                }
                else {
                    // Only one file; ask for one output file.
                    String basePath = ewFiles[0].getBaseDirectory().getAbsolutePath();
                    panel = new FilePanel("Specify file or directory for encrypted file.", JFileChooser.FILES_AND_DIRECTORIES, basePath);
                    if(ewFiles[0].getFile().getAbsolutePath().endsWith(".wzd")) {
                        String fName = ewFiles[0].getFile().getAbsolutePath();
                        // Four characters are dropped, which is the length of ".wzd". For example,
                        // "a.txt.wzd" becomes "a.txt".
                        panel.setFilename(fName.substring(0, fName.length() - 4));
                    }
                    panel.setHelpText("File contents will be encrypted to the file chosen or to the directory chosen with the file name plus the .wzd extension.");
                }
                mainFrame.setGlassPane(panel);
                int panelStatus = panel.showPanel();
                
                // Only a panel status of OK continues the operation; every other status is treated
                // as a cancel.
                if(panelStatus != OptionPanel.OK) {
                    setRuntimeValue("transform.end_status", "cancel");
                    setRuntimeValue("operation_running", false);
                    return;
                }
                
                selectedOutputPath = panel.getFile();
            }
            
            // Get the config.  This handles password and/or smart card config
            Boolean deleteFilesOverride = null;
            DeleteFiles deleteFiles = null;
            // A "delete-files" runtime value overrides the stored preference. In that case the
            // wizard receives null and the override decides deletion after the wizard returns.
            if(null != getRuntimeValue("delete-files"))
                deleteFilesOverride = (Boolean)getRuntimeValue("delete-files");
            else deleteFiles = DeleteFiles.valueOf(PreferenceManager.getPreferences().get("delete_files"));
            EncryptConfigWizard config = new EncryptConfigWizard(mainFrame, deleteFiles);
        
            // Handle the back case on the certificate panel
            Boolean backBtn = (Boolean)getRuntimeValue("certPanel.showBackButton", Boolean.FALSE);
            
            // Check for metadata
            boolean getMeta = PreferenceManager.getPreferences().getAsBoolean("show_metadata");
            if(config.getEncryptSettings(backBtn, getMeta)) {
                // A runtime override takes precedence over the wizard's choice.
                boolean deleteFileValue = false;
                if(null != deleteFilesOverride) deleteFileValue = deleteFilesOverride;
                else deleteFileValue = config.isDeleteFiles();
                    
                // Set up an encryption transformer
                WzdTransformer transformer = null;
                
                // The transformer constructors can tell whether it is a directory
                // or file.
                if(selectedOutputPath != null) {
                    transformer = new WzdTransformer(ewFiles,
                                            new File(selectedOutputPath),
                                            config.getMeta(), 
                                            config.getPasswords().toArray(new char[0][]),
                                            config.getPubKeys().toArray(new PublicKey[0]), 
                                            deleteFileValue,
                                            PreferenceManager.getPreferences().getAsBoolean("delete_files.securely"),
                                            WzdTransformer.OverwriteOption.NO
                                        );
                }
                else {
                    transformer = new WzdTransformer(ewFiles,
                                            config.getMeta(), 
                                            config.getPasswords().toArray(new char[0][]),
                                            config.getPubKeys().toArray(new PublicKey[0]),
                                            deleteFileValue,
                                            PreferenceManager.getPreferences().getAsBoolean("delete_files.securely"),
                                            WzdTransformer.OverwriteOption.NO
                                        );
                }
                configureTransformer(transformer);
                transform(transformer, TransformationTask.TransformMode.ENCRYPT);
            }
            else {
                setRuntimeValue("transform.end_status", "cancel");
                setRuntimeValue("operation_running", false);
            }
        }
        catch(Exception e) {
            LOGGER.severe("Error during encryption: " + e.getMessage());
            setRuntimeValue("transform.end_status", "error");
            setRuntimeValue("operation_running", false);
        }
    }
    
    // Decrypt
    protected void doDecrypt() {
        setRuntimeValue("operation_running", true);

        try {
            Boolean deleteFilesOverride = null;
            DeleteFiles deleteFiles = null;
            // Get the files, keys, and decrypt
            EWFile[] ewFiles = getEWFilesToProcess(true);
            // Only encrypted files are gathered for decryption, so a list or selection with no
            // encrypted files ends here as a cancel rather than an error.
            if(ewFiles.length < 1) {
                JOptionPane.showConfirmDialog(mainFrame, "No files were selected for decryption.");
                setRuntimeValue("transform.end_status", "cancel");
                setRuntimeValue("operation_running", false);
                return;
            }
            
            // Ask for the primary output location, if needed.
            String selectedOutputPath = null;
            if(PreferenceManager.getPreferences().getAsBoolean("files.ask_save")) {
                FilePanel panel = null;
                if(ewFiles.length > 1) {
                    // Ask for an output directory
                    String basePath = FileUtils.getEWBasePath(Arrays.asList(ewFiles));
                    panel = new FilePanel("Specify directory to decrypt files.", JFileChooser.DIRECTORIES_ONLY, basePath);
                    panel.setFilename(basePath);
                    panel.setHelpText("Files will be decrypted to the specified directory with the decrypted file name minus the .wzd extension.");
                }
                else {
                    // Only one file; ask for one output file.
                    String basePath = ewFiles[0].getFile().getParent();
                    panel = new FilePanel("Specify file or directory for decrypted file.", JFileChooser.FILES_AND_DIRECTORIES, basePath);
                    if(ewFiles[0].getFile().getAbsolutePath().endsWith(".wzd")) {
                        String fName = ewFiles[0].getFile().getAbsolutePath();
                        panel.setFilename(fName.substring(0, fName.length() - 4));
                    }
                    panel.setHelpText("Encrypted file contents will be decrypted to the file chosen or to the directory chosen with the file name minus the .wzd extension.");
                }
                mainFrame.setGlassPane(panel);
                int panelStatus = panel.showPanel();
                
                if(panelStatus != OptionPanel.OK) {
                    setRuntimeValue("transform.end_status", "cancel");
                    setRuntimeValue("operation_running", false);
                    return;
                }
                selectedOutputPath = panel.getFile();
            }
            
            if(null != getRuntimeValue("delete-files"))
                deleteFilesOverride = (Boolean)getRuntimeValue("delete-files");
            else deleteFiles = DeleteFiles.valueOf(PreferenceManager.getPreferences().get("delete_files"));
            LOGGER.finest("Getting decryption key");
            DecryptConfigWizard decryptConfig = new DecryptConfigWizard(mainFrame, deleteFiles);
            if(decryptConfig.getDecryptSettings()) {    
                // A runtime override takes precedence over the wizard's choice.
                boolean deleteFileValue = false;
                if(null != deleteFilesOverride) deleteFileValue = deleteFilesOverride;
                else deleteFileValue = decryptConfig.isDeleteFiles();
                
                // Get the keypair
                KeyPair keyPair = null;
                // A smart card key pair takes precedence over a file key pair. If neither is
                // present, keyPair stays null and only the password is used.
                if(decryptConfig.getCacKeyPair() != null)
                    keyPair = decryptConfig.getCacKeyPair();
                else if(decryptConfig.getFileKeyPair() != null)
                    keyPair = decryptConfig.getFileKeyPair();
                    
                // Create the transform worker
                WzdTransformer transformer = null;
                
                // The transformer constructors can tell whether it is a directory
                // or file.
                if(selectedOutputPath != null) {
                    transformer = new WzdTransformer(ewFiles,
                                            new File(selectedOutputPath),
                                            new char[][] { decryptConfig.getPassword() },
                                            keyPair,
                                            deleteFileValue,
                                            PreferenceManager.getPreferences().getAsBoolean("delete_files.securely"),
                                            WzdTransformer.OverwriteOption.NO
                                        );
                }
                else {
                    transformer = new WzdTransformer(ewFiles,
                    		                        new char[][] { decryptConfig.getPassword() },
                    		                        keyPair,
                                                    deleteFileValue,
                                                    PreferenceManager.getPreferences().getAsBoolean("delete_files.securely"),
                                                    WzdTransformer.OverwriteOption.NO
                                                );
                }
                configureTransformer(transformer);
                
                // If a smart card was used, set the provider name so we
                // know what to expect
                if(decryptConfig.getCacKeyPair() != null)
                    transformer.setPkiProvider(decryptConfig.getProvider().getProvider().getName());
                else if(decryptConfig.getFileKeyPair() != null) {
                    // Use the RSA provider if it is loaded, otherwise the SUN provider.
                    if(CryptoJManager.isLoaded) transformer.setPkiProvider("JsafeJCE");
                    else transformer.setPkiProvider("SunJCE");
                }
    
                transform(transformer, TransformationTask.TransformMode.DECRYPT);
            }
            else {
            	setRuntimeValue("transform.end_status", "cancel");
            	setRuntimeValue("operation_running", false);
            		
                return;
            }
        }
        catch(Exception e) {
            LOGGER.severe("Error during decryption: " + e.getMessage());
            showMessageDialog("There was a problem decrypting the file(s).  ", "Error", JOptionPane.ERROR_MESSAGE);
            setRuntimeValue("transform.end_status", "error");
            setRuntimeValue("operation_running", false);
        }
    }

    // Archive
    protected void doArchive() {
        setRuntimeValue("operation_running", true);

        try {
            ArchivePanel archivePanel = getArchivePanel();
            mainFrame.setGlassPane(archivePanel);
            
            int status = archivePanel.showPanel();
            if(status != OptionPanel.OK) {
                setRuntimeValue("transform.end_status", "cancel");
                setRuntimeValue("operation_running", false);
                return;
            }
            
            setRuntimeValue("output.compress", new Boolean(archivePanel.isCompressSelected()));
            
            // Get the path and store preferences from this point.
            String archivePath = archivePanel.getFile();
            LOGGER.info("Creating archive at " + archivePath);
            
            // Prepare to display the archive back button
            try {
                // This flag is set only for the duration of the archive wizard. The finally block
                // clears it on every path, including exceptions.
                setRuntimeValue("certPanel.showBackButton", true);
                    
                // Create an encryption configuration panel.
                EncryptConfigWizard config = new EncryptConfigWizard(mainFrame, null);
                if(config.getEncryptSettings(true, PreferenceManager.getPreferences().getAsBoolean("show_metadata"))) {
                    // Make the transformer and start the archive process.
                    WzdTransformer transformer = new WzdTransformer(getEWFilesToProcess(false),
                            new File(archivePath), 
                            config.getMeta(), 
                            config.getPasswords().toArray(new char[0][]), 
                            config.getPubKeys().toArray(new PublicKey[0]),
                            archivePanel.isCompressSelected(),
                            WzdTransformer.OverwriteOption.NO
                        );
                    configureTransformer(transformer);
                    
                    transform(transformer, TransformationTask.TransformMode.ARCHIVE);
                }
                else {
                    setRuntimeValue("transform.end_status", "cancel");
                    setRuntimeValue("operation_running", false);
                    return;
                }
            }
            finally {
                setRuntimeValue("certPanel.showBackButton", false);
            }
        }
        catch(Exception e) {
            LOGGER.severe("Error during archiving: " + e.getMessage());
            setRuntimeValue("transform.end_status", "error");
            setRuntimeValue("operation_running", false);
        }
    }

    // Expand
    protected void doExpand() {
        setRuntimeValue("operation_running", true);

        try {
            // Default to the directory of the first file in the list
            String baseDirectoryName = fileListModel.get(0).getFile().getParent();
            
            // Ask where to expand file
            FilePanel browsePanel = new FilePanel("Specify where to expand your file", JFileChooser.DIRECTORIES_ONLY, baseDirectoryName);
            mainFrame.setGlassPane(browsePanel);
            
            // customize our browser panel
            browsePanel.setHelpText("<html><center>Files will be expanded into the directory specified above.</center></html>");
            browsePanel.setFilename(baseDirectoryName);
            
            int status = browsePanel.showPanel();
            if(status != OptionPanel.OK) {
                setRuntimeValue("transform.end_status", "cancel");
                setRuntimeValue("operation_running", false);
                return;
            }

            // Get the path and store preferences from this point.
            baseDirectoryName = browsePanel.getFile();

            LOGGER.finest("Getting decryption key");
            DecryptConfigWizard decryptConfig = new DecryptConfigWizard(mainFrame, null);
            if(decryptConfig.getDecryptSettings()) {
                KeyPair keyPair = null;
                if(decryptConfig.getCacKeyPair() != null)
                	keyPair = decryptConfig.getCacKeyPair();
                else if(decryptConfig.getFileKeyPair() != null)
                	keyPair = decryptConfig.getFileKeyPair();
                    
                // Create the transform worker
                WzdTransformer transformer = new WzdTransformer(getEWFilesToProcess(true),
            		                         new File(baseDirectoryName),
                		                     new char[][]{ decryptConfig.getPassword() },
                		                     keyPair,
                                             false,
                                             false,
                                             WzdTransformer.OverwriteOption.NO);
                configureTransformer(transformer);
                
                // If a smart card was used, set the provider name so we
                // know what to expect
                if ( decryptConfig.getCacKeyPair() != null )
                    transformer.setPkiProvider(decryptConfig.getProvider().getProvider().getName());
                else if(decryptConfig.getFileKeyPair() != null) {
                    // Use the RSA provider if it is loaded, otherwise the SUN provider.
                    if(CryptoJManager.isLoaded) transformer.setPkiProvider("JsafeJCE");
                    else transformer.setPkiProvider("SunJCE");
                }
    
                transform(transformer, TransformationTask.TransformMode.EXPAND);
            }
            else {
            	setRuntimeValue("transform.end_status", "cancel");
            	setRuntimeValue("operation_running", false);
                    
                return;
            }
        }
        catch(Exception e) {
            LOGGER.severe("Error during expansion: " + e.getMessage());
            showMessageDialog("There was a problem expanding the archive.", "Error", JOptionPane.ERROR_MESSAGE);
            setRuntimeValue("transform.end_status", "error");
            setRuntimeValue("operation_running", false);
        }
    }
    
    /**
     * <code>doExport:</code>  Exports the CAC certificate to the file system.
     */
    public void doExport() {
        // Try to fetch certificate from the smart card.
        try {
            SmartCardDialog panel = new SmartCardDialog(mainFrame);
            int value = panel.showSmartCardDialog();
            
            if(value == SmartCardDialog.OK) {
                Certificate cert = panel.getCertificate();
                if(null != cert) {
                    JFileChooser fileChooser = getFileChooser(false);
                    int selectValue = fileChooser.showSaveDialog(mainFrame);
                    FileOutputStream fout = null;
                    
                    if(JFileChooser.APPROVE_OPTION == selectValue) {
                        File certFile = fileChooser.getSelectedFile();
                        // The file is written if it does not exist yet or the user did not answer
                        // no; closing the prompt counts as consent.
                        if(!certFile.exists() || JOptionPane.showConfirmDialog(mainFrame, "Do you wish to overwrite " + certFile + "?", "File exists", JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION) {
                            try {
                                fout = new FileOutputStream(certFile);
                                fout.write(cert.getEncoded());
                                JOptionPane.showMessageDialog(mainFrame, "The certificate was stored successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
                                LOGGER.info("Stored certificate at " + certFile);
                            }
                            catch(Exception e) {
                                JOptionPane.showMessageDialog(mainFrame, "There was an error storing the certificate. Check the log\n(located in the Help menu) for more details.", "Error", JOptionPane.ERROR_MESSAGE);
                                LOGGER.warning("Error storing the certificate: " + e.getMessage());
                            }
                            finally {
                                // If opening the stream failed, fout is null and the close throws.
                                // The catch here swallows that.
                                try {
                                    fout.close();
                                }
                                catch(Exception exc) { /* close quietly */ }
                            }
                        }
                    }
                }
            }
        }
        // Unable to get the correct certificate
        catch(GeneralSecurityException e) {
            String message = "Error accessing smart card: " + e.getMessage();
            showMessageDialog(message, "Error", JOptionPane.ERROR_MESSAGE);
            LOGGER.warning(message);
        }
    }

    /**
     * Starts the transform of the encrypted or unencrypted data.  It delegates
     * all of the actual i/o work to the WzdTransformer.  When the transformer
     * is done, it calls the transformComplete() method to alert the user to
     * the outcome.<br><br>
     * 
     * Before it can start work, it has to set the UI to batch update mode and
     * store the timestamp in a runtime parameter, which is used for status
     * reporting.  It also attaches a Swing task to the transformer so that the
     * worker runs in a separate thread and the UI doesn't lock up.
     * 
     * @param transformer
     *         The transformer does the actual work and must be provided.
     * @param mode
     *         The mode of operation.
     * 
     * @see #configureTransformer(WzdTransformer)
     * @see #transformComplete(TransformationTask.TransformMode, WzdTransformer)
     */
    protected void transform(final WzdTransformer transformer, final TransformationTask.TransformMode mode) {
        // We store the timestamp to report the time back to the user
        setRuntimeValue("timestamps.transform_start", System.nanoTime());

        String initStr = null;
        // Encrypt and archive show "En", and every other mode shows "De", giving "Encrypting..."
        // or "Decrypting...".
        if(mode == TransformationTask.TransformMode.ENCRYPT || mode == TransformationTask.TransformMode.ARCHIVE)
            initStr = "En";
        else initStr = "De";

        // The failed and skipped lists are cleared before every run because transformComplete
        // reports a partial success whenever either list is non-empty; stale entries from an
        // earlier run would turn a clean run into "Not all files were successfully" processed.
        failedFiles.clear();
        skippedFiles.clear();
        
        // Attach a transform task to the worker
        transformTask = new TransformationTask(mode, transformer);
        // The callback handler needs GUI components and the task that runs, so it is set here.
        transformer.setHandler(new GuiTransformCallbackHandler(mainFrame, transformTask));
        
        // Handle when the task is complete
        transformTask.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(!(evt.getNewValue() instanceof SwingWorker.StateValue)) return;
                
                SwingWorker.StateValue newState = (SwingWorker.StateValue)evt.getNewValue();
                if(SwingWorker.StateValue.DONE == newState) {
                    transformComplete(mode, transformer);
                }
            }
         });
        
        // If the glass pane hasn't been initialized, do so now.
        if(progressPanel == null)
            initProgressPanel();
        
        // Set the glass pane, attach a cancel listener, and start the progress panel.
        mainFrame.setGlassPane(progressPanel);
        progressPanel.setVisible(true);
        progressPanel.setMessage(initStr + "crypting...");
        // A new cancel listener is added on every run, and the progress panel is a single shared
        // instance. Listeners from earlier runs therefore stay attached and act through whatever
        // the field holds at the time.
        progressPanel.addCancelListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
                transformTask.cancel(true);
           }
        });
        
        // Run the task
        enableBatchUpdateMode();
        transformTask.execute();
    }
    
    /**
     * This method is called when the transformer is complete.  It removes the
     * event dispatch thread from batch update mode, removes the progress panel,
     * refreshes the file list state, and then reports on the operation.
     * 
     * @param mode
     *         The mode of operation.  This can be encrypt, archive, decrypt,
     *         or expand.
     * @param transformer
     *         The completed transformer object.  We check it to see if the
     *         transform was successful.  This should not be null; if it is,
     *         you will get a NullPointerException when you try to report the
     *         outcome of the operation.
     * 
     * @see #updateStateFromFiles(String)
     */
    protected void transformComplete(final TransformationTask.TransformMode mode, final WzdTransformer transformer) {
        try {
            // Record the outcome of the transformation.
            try {
                // The order of these checks matters. Cancellation is checked first so that a
                // cancelled run is reported as "cancel", not as "error", even if the transformer
                // also marked itself failed.
                if(transformTask.isCancelled()) {
                    // we've been aborted
                    setRuntimeValue("transform.end_status", "cancel");
                }
    	        else if(transformer.isFailed()) {
                    // we've failed
                    setRuntimeValue("transform.end_status", "error");
                }
                else 
                    setRuntimeValue("transform.end_status", "success");
            }
            catch(CancellationException e) { 
                LOGGER.info("Task was cancelled");
                setRuntimeValue("transform.end_status", "cancel");
            }
            catch(Exception e) { 
            	LOGGER.warning("Error getting task result" + e);
                setRuntimeValue("transform.end_status", "error");
            
                // Display the users stack trace
                e.printStackTrace();
            }
            // Remove from batch update mode and hide the progress panel.
            disableBatchUpdateMode();
            progressPanel.setVisible(false);
            // Make sure to deselect any selected items
            fileList.clearSelection();
            
            // We need to make sure we update the file selection state.
            fileListModel.sort();
            
            updateStateFromFiles("GUI transformComplete");
            mainFrame.repaint();
            
            String encOrDec;
            if(mode == TransformationTask.TransformMode.ENCRYPT || mode == TransformationTask.TransformMode.ARCHIVE)
                encOrDec = "encrypt";
            else encOrDec = "decrypt";

            // After a cancel no result dialog is shown.
            if(!transformTask.isCancelled()) {
                // Collect any errors and warnings
                StringBuffer errors = new StringBuffer();
                if(transformer.getErrors() != null && transformer.getErrors().size() > 0) {
                    errors.append("\nErrors:\n");
                    for(String error:transformer.getErrors()) {
                        errors.append("  ").append(error).append("\n");
                    }
                }
                if(transformer.getWarnings() != null && transformer.getWarnings().size() > 0) {
                    errors.append("\nWarnings:\n");
                    for(String warning:transformer.getWarnings()) {
                        errors.append("  ").append(warning).append("\n");
                    }
                }
        
                if(transformer.isFailed()) {
                    StringBuffer message = new StringBuffer("There was a problem " + encOrDec +"ing the file(s).\n");
                    if(errors.length() > 0)
                        message.append(errors);
                    showMessageDialog(message.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                else {
                	// We had a successful transform, but track any files that were unsuccessful.
                    if(failedFiles.size() > 0 || skippedFiles.size() > 0) {
                        StringBuffer message = new StringBuffer("Not all files were successfully " + encOrDec +"ed.");
                        if(errors.length() > 0)
                            message.append(errors);
                        showMessageDialog(message.toString(), "Complete", JOptionPane.INFORMATION_MESSAGE);
                    }
                    else if(mode == TransformationTask.TransformMode.ARCHIVE) {
                        showMessageDialog("Archive created successfully", "Success", JOptionPane.INFORMATION_MESSAGE);
                    }
                    else if(mode == TransformationTask.TransformMode.EXPAND) {
                        showMessageDialog("Archive expanded successfully", "Success", JOptionPane.INFORMATION_MESSAGE);
                    }
                    else if(mode == TransformationTask.TransformMode.ENCRYPT) {
                       showMessageDialog("File(s) encrypted successfully", "Success", JOptionPane.INFORMATION_MESSAGE);
                    }
                    else if(mode == TransformationTask.TransformMode.DECRYPT) {
                       showMessageDialog("File(s) decrypted successfully", "Success", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            
            // Log the time it took for the transform, if a start time was stored.
            long stop = System.nanoTime();
            try {
                // The duration is logged in seconds with one decimal place. For example,
                // 2,500,000,000 ns is logged as 2.5s.
                long start = (Long)getRuntimeValue("timestamps.transform_start");
                LOGGER.info(String.format("Total time to transform: %.1fs", ((double)(stop - start)) / 1000000000.0));
            }
            catch(Exception e) { /** do nothing */ }
        }
        finally {
        	// This runs in finally so the "operation_running" listener always fires. That listener
        	// re-enables the menu bar and, in web or exit mode, may end the process, so it has to
        	// see the end status that was set above.
        	setRuntimeValue("operation_running", false);
        }
    }
    
    /**
     * Sets the UI cursor to a busy state to prevent actions from occurring
     * while the UI is unresponsive.
     */
    protected void enableBatchUpdateMode() {
        mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Sets the cursor back to its default state and resumes other actions.
     */
    protected void disableBatchUpdateMode() {
        mainFrame.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Sets the text that will be shown in the center of the application panel.
     * @param note
     *         The note to show
     */
    public void setMainPanelText(String note) {
        // We just pass to the fileListBox component.
        fileListBox.setNote(note);
    }
    
    /**
     * This is the recursive worker method that adds files to the application.
     * Directories are expanded recursively and their files added.
     * 
     * @param file
     *         The file to add.  If it is a directory, its contents are added.
     * @param baseDirectory
     *         The base directory for all files.  It is used to generate
     *         relative path names for files in the list.
     */
    protected void addFile(File file, File baseDirectory) {
        if(file.isDirectory()) {
            // This is a directory.  Expand it and add its contents.
            // An unreadable directory lists as null and adds nothing.
            File[] dirFiles = file.listFiles();
            for(File dirFile : dirFiles != null ? dirFiles : new File[0]) {
            	addFile(dirFile, baseDirectory);
            }
        }
        else {
            // This is just a file.  Add it quietly.
            fileListModel.add(new EWFile(file, baseDirectory));
        }
    }
    
    /**
     * Adds files to the list.
     * @param rawFiles
     *         This list of files to add.  If it contains directories, they
     *         will be expanded and their files added.
     * 
     * @see #addFile(File, File)
     */
    protected void addFiles(List<File> rawFiles) {
        // Time to add the files.
        for(File file : rawFiles) {
            // A directory's parent becomes the base, so its relative paths start with the
            // directory's own name. A root directory has no parent and is used as its own base. A
            // plain file is based on its parent directory.
            File baseFile = null;
            if(file.isDirectory()) {
                if(file.getParent() != null) baseFile = file.getParentFile();
                else baseFile = file;
            }
            else baseFile = file.getParentFile();
            
            addFile(file, baseFile);
        }
    }
    
    protected File[] getFilesToProcess(boolean encrypted) {
        Object[] selections = fileList.getSelectedValues();
        List<File> files = new ArrayList<File>();
        // An empty selection means every file in the list. When encrypted is true, only encrypted
        // files are kept.
        if(null != selections && selections.length > 0) {
            for(int i=0; i<selections.length; i++) {
                EWFile currFile = (EWFile)selections[i];
                if(encrypted) {
                    if(currFile.isEncrypted())
                        files.add(currFile.getFile());
                }
                else files.add(currFile.getFile());
            }
        }
        else {
            Iterator<EWFile> i = fileListModel.iterator();
            while(i.hasNext()) {
                EWFile ewFile = i.next();
                if(encrypted) {
                    if(ewFile.isEncrypted())
                        files.add(ewFile.getFile());
                }
                else files.add(ewFile.getFile());
            }
            
        }

        return files.toArray(new File[0]);
    }
    
    protected EWFile[] getEWFilesToProcess(boolean encrypted) {
        Object[] selections = fileList.getSelectedValues();
        List<EWFile> files = new ArrayList<EWFile>();
        if(null != selections && selections.length > 0) {
            for(int i=0; i<selections.length; i++) {
                EWFile selectedFile = (EWFile) selections[i];
                if(encrypted) {
                    if(selectedFile.isEncrypted())
                        files.add(selectedFile);
                }
                else files.add(selectedFile);
            }
        }
        else {
            Iterator<EWFile> i = fileListModel.iterator();
            while(i.hasNext()) {
                EWFile ewFile = i.next();
                if(encrypted) {
                    if(ewFile.isEncrypted())
                        files.add(ewFile);
                }
                else files.add(ewFile);
            }
            
        }
        return files.toArray(new EWFile[0]);
    }
    
    protected void doRemoveFile() {
        // Get selected indices of items, unselect them, and remove them
        int[] selectedIndices = fileList.getSelectedIndices();
        fileList.getSelectionModel().setValueIsAdjusting(true);
        // Clearing the whole selection range before removing entries keeps selection indices from
        // pointing past the shrinking model. The adjusting flag around this block suppresses
        // listener work part-way through the change.
        fileList.removeSelectionInterval(0, fileListModel.size());
        // The indices were captured before the selection was cleared, so they still name the
        // entries the user had selected.
        fileListModel.removeAll(selectedIndices);
        fileList.getSelectionModel().setValueIsAdjusting(false);
        fileListModel.sort();
        mainFrame.repaint();
    }
    
    public void setRuntimeValue(String name, Object value) {
        // Writes are serialized on runtimeLock; reads take no lock.
        synchronized(runtimeLock){
            runtimeValues.setValue(name, value);
        }
    }
    
    public Object getRuntimeValue(String name) {
    	return runtimeValues.getValue(name);
    }
    
    public Object getRuntimeValue(String name, Object defaultValue) {
        return runtimeValues.getValue(name, defaultValue);
    }
    
    public void addRuntimeListener(String name, PropertyChangeListener listener) {
        runtimeValues.addPropertyChangeListener(name, listener);
    }
    
    protected void setGuiMode(String mode) {
        LOGGER.info("Opening Encryption Wizard in " + mode + " mode");
        
        // Any mode other than "web" is stored as standard, and the selection-based action state is
        // refreshed first.
        if(mode.equals("web")) {
            PreferenceManager.getPreferences().put("gui_mode", GuiMode.OpMode.WEB.toString());
        }
        else {
            // Update the file list selection
            updateStateFromFiles("set GUI standard mode");
            PreferenceManager.getPreferences().put("gui_mode", GuiMode.OpMode.STANDARD.toString());
        }
    }
    
    /**
     * The web log is the file used to communicate any messages back to the web service.
     * @param logFile
     *         The log file for sending status messages.
     */
    public void setWebLogFile(File logFile) {
    	this.webLogFile = logFile;
    	LOGGER.info("Setting web mode communication file: " + logFile.getAbsolutePath());
    }
    
    public File getWebLogFile() {
        return this.webLogFile;
    }
    
    // Handle property changes from the keychain manager so that we can update
    // the manage keychain menu as keychains are added, removed, and their
    // names change.
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Check what the source is
        if(!(evt.getSource() instanceof KeychainManager)) return;
        
        if(evt.getPropertyName().equals("keychain name")) {
            // This means that a keychain is being renamed.
            for(Component c : manageKeychain.getMenuComponents()) {
                if(!(c instanceof JMenuItem)) continue;
                JMenuItem item = (JMenuItem)c;
                
                // Only the first item with the old name is renamed.
                if(item.getText().equals(evt.getOldValue())) {
                    // This is the item.  Change the name.
                    item.setText((String)evt.getNewValue());
                    return;
                }
            }
        }
        else if(evt.getPropertyName().equals("num keychains")) {
            // At zero keychains the menu is emptied and disabled. Otherwise it is rebuilt from the
            // current names, and it is enabled first if it was empty before.
            if(((Integer)evt.getNewValue()) == 0) {
                manageKeychain.removeAll();
                manageKeychain.setEnabled(false);
                return;
            }
            
            if(((Integer)evt.getOldValue()) == 0) {
                // The menu was set to disabled because there were no keychains.
                // We know that there is now one, so enable it and add the
                // options.
                manageKeychain.setEnabled(true);
            }
            else {
                // We already had some, but now we need to update the options.
                manageKeychain.removeAll();
            }
            
            // Load all of the keychain names into the menu
            for(String keychainName : KeychainManager.getKeychainManager().getKeychainNames()) {
                JMenuItem item = new JMenuItem(keychainName);
                item.addActionListener(manageKeychainAction);
                manageKeychain.add(item);
            }
        }
    }
}
