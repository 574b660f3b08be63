package landelia.ui.smartcard.config;

import landelia.util.GuiUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <P>
 * This dialog is used to prompt for additional PKCS#11 library information. The
 * OK button is only enabled once a provider name and a library path have been
 * entered.
 * </P>
 */
public class SCNewConfigDialog extends JDialog implements ActionListener, DocumentListener
{
    private String       providerName    = null;
    private String       libraryPath     = null;
    private String       osName          = null;
    
    private JTextField   provider        = null;
    private JTextField   libraryLocation = null;
    private JComboBox    supportedOS     = null;
    private JButton      okButton        = null;
    private int          result          = JOptionPane.CLOSED_OPTION;
    
    private static final long serialVersionUID = -1300336030073786835L;
    private static final Logger LOG = Logger.getLogger(SCNewConfigDialog.class.getCanonicalName());
    
    /**
     * Class Constructor
     *
     * @param       parent  The GUI component that owns this dialog.
     */
    public SCNewConfigDialog(Dialog parent)
    {
        // The modal flag matters: init() ends with setVisible(true), which blocks here until the
        // dialog is hidden, so callers can read the results as soon as the constructor returns.
        super(parent, true);
        init(parent);
    }


    /**
     * Class Constructor
     *
     * @param       parent  The GUI component that owns this dialog.
     */
    public SCNewConfigDialog(Frame parent)
    {
        super(parent, true);
        init(parent);
    }


    /**
     * This method perform common initialization tasks for the various
     * constructors available to this class.  It is not available
     * outside this class and assumes a valid parent frame was
     * supplied.
     */
    private void init(Component parent)
    {
        setTitle("New PKCS#11 Library Configuration");

        JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Provider name
        JPanel elemPanel = new JPanel();
        elemPanel.setLayout(new BoxLayout(elemPanel, BoxLayout.X_AXIS));

        JLabel label = new JLabel("Provider Name");
        elemPanel.add(label);
        elemPanel.add(Box.createRigidArea(new Dimension(20, 0)));

        provider = new JTextField(20);
        // Both text fields report to validateDialog, so OK follows every edit, including text set
        // by the Browse button.
        provider.getDocument().addDocumentListener(this);
        provider.setMaximumSize(new Dimension(20, 10));
        // The maximum size is set to a tiny value and then passed to GuiUtils.fixMaxSize, which
        // reworks it.
        GuiUtils.fixMaxSize(provider);
        elemPanel.add(provider);
        elemPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        elemPanel.add(Box.createHorizontalGlue());

        main.add(elemPanel);
        main.add(Box.createRigidArea(new Dimension(0, 10)));

        // Entry for the PKCS#11 library path
        elemPanel = new JPanel();
        elemPanel.setLayout(new BoxLayout(elemPanel, BoxLayout.X_AXIS));

        label = new JLabel("Library Path");
        elemPanel.add(label);
        elemPanel.add(Box.createRigidArea(new Dimension(32, 0)));

        libraryLocation = new JTextField(40);
        libraryLocation.getDocument().addDocumentListener(this);
        libraryLocation.setMaximumSize(new Dimension(100, 10));
        GuiUtils.fixMaxHeight(libraryLocation);
        elemPanel.add(libraryLocation);
        elemPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        JButton button = new JButton("Browse...");
        button.setActionCommand("browse");
        button.addActionListener(this);
        elemPanel.add(button);
        main.add(elemPanel);
        main.add(Box.createRigidArea(new Dimension(0, 10)));

        // Create a combo box to allow the user to select the supported OS for the library
        elemPanel = new JPanel();
        elemPanel.setLayout(new BoxLayout(elemPanel, BoxLayout.X_AXIS));

        label = new JLabel("Operating System");
        elemPanel.add(label);
        elemPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        // The selected item string becomes osName exactly as shown ("Windows", "Linux" or "Mac"),
        // so renaming an item changes the value that gets stored.
        supportedOS = new JComboBox<String>();
        supportedOS.addItem("Windows");
        supportedOS.addItem("Linux");
        supportedOS.addItem("Mac");
        supportedOS.setSelectedIndex(0);

        supportedOS.setMaximumSize(new Dimension(40, 10));
        GuiUtils.fixMaxSize(supportedOS);
        elemPanel.add(supportedOS);
        elemPanel.add(Box.createHorizontalGlue());
        main.add(elemPanel);
        main.add(Box.createRigidArea(new Dimension(0, 15)));

        // Add Accept and Cancel buttons
        elemPanel = new JPanel();
        elemPanel.setLayout(new BoxLayout(elemPanel, BoxLayout.X_AXIS));
        elemPanel.add(Box.createHorizontalGlue());

        okButton = new JButton("OK");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        // OK starts disabled because both fields start empty; validateDialog enables it.
        okButton.setEnabled(false);
        elemPanel.add(okButton);
        elemPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        button = new JButton("Cancel");
        button.setActionCommand("cancel");
        button.addActionListener(this);
        elemPanel.add(button);
        elemPanel.add(Box.createHorizontalGlue());
        main.add(elemPanel);

        // Add the panel to the content pane for the dialog
        this.getContentPane().add(main);
        // pack() must come before setVisible, and setVisible(true) must remain the last step: on a
        // modal dialog it blocks until OK or Cancel hides it.
        pack();
        // Centred once pack() has given the dialog its final size.
        setLocationRelativeTo(parent);

        setVisible(true);
    }


    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Allow the user to select the PKCS#11 library
        if (e.getActionCommand().equals("browse")) {
            JFileChooser chooser = new JFileChooser(new File("."));
            chooser.setMultiSelectionEnabled(false);

            int returnVal;
            try {
                // The chooser is placed over the parent dialog, not over this one. Any exception
                // it throws is logged and the path field is left unchanged.
                returnVal = chooser.showOpenDialog(this.getParent());
            } catch(Exception exc) {
                LOG.warning("Error adding file(s): " + exc);
                return;
            }

            if (JFileChooser.APPROVE_OPTION == returnVal) {
                LOG.fine("User picked file");
                File f = chooser.getSelectedFile();
                // Setting the text fires a document event, which updates the OK button without any
                // extra call.
                libraryLocation.setText(f.getAbsolutePath());
            }
        } else if (e.getActionCommand().equals("ok")) {
            // Grab metadata and return it to the caller.
            providerName = provider.getText();
            libraryPath  = libraryLocation.getText();
            osName       = (String) supportedOS.getSelectedItem();
            result       = JOptionPane.OK_OPTION;
            setVisible(false);
        } else if (e.getActionCommand().equals("cancel")) {
            // Cancel clears any values set earlier, including values given through the setters.
            providerName = null;
            libraryPath  = null;
            osName       = null;
            // CLOSED_OPTION, the initial value, means the window was closed another way; callers
            // test for OK_OPTION.
            result       = JOptionPane.CANCEL_OPTION;
            setVisible(false);
        }
    }


    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void insertUpdate(DocumentEvent ev)
    {
        validateDialog();
    }


    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void removeUpdate(DocumentEvent ev)
    {
        validateDialog();
    }


    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void changedUpdate(DocumentEvent ev)
    {
        validateDialog();
    }
    

    /**
     * This method determines if the dialog contains valid data or not
     * and enables the ok button only if valid data has been filled in.
     */
    private void validateDialog()
    {
        // Both fields must be non-empty for OK to be enabled; only length is checked, not whether
        // the path exists.
        if (provider.getText() != null && provider.getText().length() > 0 &&
            libraryLocation.getText() != null && libraryLocation.getText().length() > 0) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }


    /**
     * @return the providerName
     */
    public String getProviderName()
    {
        return providerName;
    }


    /**
     * @param providerName the providerName to set
     */
    public void setProviderName(String providerName)
    {
        this.providerName = providerName;
    }


    /**
     * @return the libraryPath
     */
    public String getLibraryPath()
    {
        return libraryPath;
    }


    /**
     * @param libraryPath the libraryPath to set
     */
    public void setLibraryPath(String libraryPath)
    {
        this.libraryPath = libraryPath;
    }


    /**
     * @return the osName
     */
    public String getOsName()
    {
        return osName;
    }


    /**
     * @param osName the osName to set
     */
    public void setOsName(String osName)
    {
        this.osName = osName;
    }


    /**
     * <P>
     * Returns the result of this dialog. JOptionPane.OK_OPTION indicates that the dialog was
     * accepted with the OK button, CANCEL_OPTION that the user cancelled the action using
     * the cancel button, and CLOSED_OPTION that neither button was used.
     * </P>
     * @return the result
     */
    public int getResult()
    {
        return result;
    }
}
