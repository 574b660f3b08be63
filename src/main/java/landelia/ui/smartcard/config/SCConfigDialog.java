package landelia.ui.smartcard.config;

import landelia.util.SmartCard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumnModel;

/**
 * <P>
 * This class provides a dialog where PKCS#11 library configuration information
 * can be viewed and manipulated. This dialog provides a view of the library 
 * configuration file that can be modified.
 * </P>
 */
public class SCConfigDialog extends JDialog implements ActionListener
{
    private JTable                   table      = null;
    private SCConfigTableModel       model      = null;
    private JScrollPane              scrollPane = null;
    
    private static final String      TITLE      = "Smart Card Library Configuration";
    private static final long        serialVersionUID = 5413042579974470736L;
    private static final Logger      LOG        = Logger.getLogger(SCConfigDialog.class.getCanonicalName());

    /**
     * Class Constructor
     *
     * @param       parent  The GUI component that owns this dialog.
     */
    public SCConfigDialog(JDialog parent, Component base)
    {
        super(parent, TITLE, true);
        init(base);
    }


    /**
     * Class Constructor
     *
     * @param       parent  The GUI component that owns this dialog.
     */
    public SCConfigDialog(Window parent, Component base)
    {
        super(parent, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
        init(base);
    }


    /**
     * This method perform common initialization tasks for the various
     * constructors available to this class.  It is not available
     * outside this class and assumes a valid parent was supplied.
     */
    private void init(Component base)
    {
        getContentPane().setLayout(new BorderLayout());
        
        // Initialize the model
        model = new SCConfigTableModel();

        // Initialize the table and make sure we can see it
        table = new JTable(model);
        TableColumnModel columnModel = table.getColumnModel();
        // These are only preferred widths; with AUTO_RESIZE_ALL_COLUMNS the table scales all three
        // in about this ratio (30:200:15) to fill the viewport.
        columnModel.getColumn(0).setPreferredWidth(30);
        columnModel.getColumn(1).setPreferredWidth(200);
        columnModel.getColumn(2).setPreferredWidth(15);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        ToolTipManager manager = ToolTipManager.sharedInstance();
        // Removing the table from the shared ToolTipManager turns off tooltips for the table's
        // cells.
        manager.unregisterComponent(table);

        scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // Create a box to hold the four buttons we need
        Dimension paddedWidth  = new Dimension(16, 0);
        Dimension paddedHeight = new Dimension(0, 8);

        Box btnBox = Box.createVerticalBox();
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        btnBox.add(Box.createRigidArea(paddedHeight), null);
        btnBox.add(btnRow, null);
        btnBox.add(Box.createRigidArea(paddedHeight), null);

        JPanel btnPanel = new JPanel(new GridLayout(1, 0, 8, 0));
        btnRow.add(Box.createRigidArea(paddedWidth), null);
        btnRow.add(btnPanel, null);
        btnRow.add(Box.createRigidArea(paddedWidth), null);

        JButton addButton = new JButton("Add");
        addButton.setActionCommand("add");
        addButton.addActionListener(this);
        btnPanel.add(addButton, null);

        JButton removeButton = new JButton("Remove");
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);
        btnPanel.add(removeButton, null);

        JButton saveButton = new JButton("Save");
        saveButton.setActionCommand("save");
        saveButton.addActionListener(this);
        btnPanel.add(saveButton, null);

        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);
        btnPanel.add(closeButton, null);

        getContentPane().add(btnBox, BorderLayout.PAGE_END);

        // The fixed 600x300 size is set before centring, so the dialog is placed using its final
        // size.
        this.setSize(600, 300);
        setLocationRelativeTo(base);
    }


    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The add branch relies on SCNewConfigDialog being modal and showing itself from its
        // constructor, so by the time the constructor returns the user has already pressed OK or
        // Cancel and getResult() holds the outcome.
        if (e.getActionCommand().equals("close")) {
            // Close the window
            this.setVisible(false);
        } else if (e.getActionCommand().equals("add")) {
            // Allow the user to add a new configuration using an SCNewConfigDialog
            SCNewConfigDialog dialog = new SCNewConfigDialog(this);
            // Only OK adds a library; Cancel and closing the window without a button both leave
            // the configuration unchanged.
            if (dialog.getResult() == JOptionPane.OK_OPTION) {
                try {
                    // Add the configuration and repaint the table
                    SmartCard.getSmartCard().addSmartCardLib(dialog.getProviderName(), dialog.getLibraryPath(), dialog.getOsName());
                    // The model keeps no copy of the data and reads SmartCard on every call, so
                    // firing a full data change is enough to show the new row count.
                    model.fireTableDataChanged();
                    this.repaint();
                } catch (GeneralSecurityException gse) {
                    LOG.warning("Error obtaining smart card configuration object. " + gse.getMessage());
                }
            }
        } else if (e.getActionCommand().equals("remove")) {
            // Obtain a list of elements to remove
            int[] indexes = table.getSelectedRows();
            // getSelectedRows() gives no promised order, so the indexes are sorted first; walking
            // from the highest index down then keeps each lower row at its index while the rows
            // above it are removed.
            Arrays.sort(indexes);

            // Iterate backwards so we don't have to restart calculating
            // the indexes after an instance is removed
            for (int ndx = indexes.length - 1; ndx >= 0; --ndx) {
                // Column 0 holds the key passed to removeSmartCardLib; this read happens before
                // the removal so that it names the row that was selected.
                String ndxValue = (String) model.getValueAt(indexes[ndx], 0);
                LOG.fine(ndxValue + " will be removed from the table.");
                // A failure on one row is logged and the loop goes on, so the other selected rows
                // are still tried.
                try {
                    SmartCard.getSmartCard().removeSmartCardLib(ndxValue);
                } catch (GeneralSecurityException e1) {
                    LOG.warning("Unable to obtain Smart Card configuration information.");
                    LOG.warning(e1.getMessage());
                }
            }

            // One refresh after the loop covers every removal, including the case where nothing
            // was selected and the loop did not run.
            model.fireTableDataChanged();
            this.repaint();
        } else if (e.getActionCommand().equals("save")) {
            try {
                // Save the configuration information unless an earlier error prevents this
                if (SmartCard.getSmartCard().saveConfig()) {
                    JOptionPane.showMessageDialog(this, "Configuration saved successfully.");
                } else {
                    JOptionPane.showMessageDialog(this, "Unable to save configuration.");
                }
            } catch (GeneralSecurityException gse) {
                LOG.warning("Unable to obtain smart card configuration from memory. " + gse.getMessage());
            }
        }
    }
}
