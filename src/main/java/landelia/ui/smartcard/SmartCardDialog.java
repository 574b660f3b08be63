/*
 * A modal dialog that waits for a smart card, lists the certificate aliases it holds, and on OK
 * reads the chosen certificate and private-key handle into a KeyPair. Opening the window starts
 * accessSmartCard, whose TimerTask polls the card once a second on a timer thread and records the
 * outcome in the shared flags. A listener on the "access_check_active" flag moves to the event
 * thread when that flag turns false, then fills the list or shows a note asking for the card. The
 * dialog is also the card's CallbackHandler, so a PIN request stops the polling and shows a
 * PinPanel. showSmartCardDialog blocks until the dialog is hidden, after which callers read
 * getResult, getKeyPair, getCertificate and getAlias.
 */
package landelia.ui.smartcard;

import landelia.bean.SmartCardAlias;
import landelia.ui.DecoratedPanel;
import landelia.ui.ProgressPanel;
import landelia.ui.filelist.FastList;
import landelia.ui.smartcard.config.SCConfigDialog;
import landelia.util.AudibleValues;
import landelia.util.SmartCard;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Displays a dialog box to allow user to access a smart card.
 */
@SuppressWarnings("serial")
public class SmartCardDialog extends JDialog implements CallbackHandler,
        ActionListener {
    /**
     * Starts at -1, which is none of ERROR, OK or CANCEL, so closing with q, Escape or the window
     * frame returns -1 from showSmartCardDialog.
     */
    private int result = -1;

    private DecoratedPanel deco = null;

    private FastList list = null;

    private JPanel buttonGrid = null;

    private JButton access = null;

    private ProgressPanel activityPanel = null;

    /**
     * Holds two named booleans, "smartcard_available" and "access_check_active". The timer thread
     * writes them and the event thread reads them; the listener on the second one drives the UI
     * after each check.
     */
    private AudibleValues<Boolean> flags = new AudibleValues<Boolean>(this);

    /**
     * The polling task of the latest check. accessSmartCard replaces it, and the progress panel's
     * cancel button and handle both stop it.
     */
    private TimerTask checkTask = null;

    /**
     * Set by handle when the card asks for a PIN and cleared at the start of each check; while
     * set, a polling miss ends the check at once.
     */
    private boolean pinRequested = false;

    /**
     * Created on the first poll and kept afterwards, so later checks and readCert use the same
     * card object.
     */
    private SmartCard sc = null;

    private Certificate certificate = null;

    private KeyPair keyPair = null;

    private String alias = null;

    /**
     * These codes are the values getResult can return besides the initial -1.
     */
    public static int ERROR = 0;

    public static int OK = 1;

    public static int CANCEL = 2;

    private static final Logger LOG = Logger
            .getLogger("landelia.ui.SmartCardDialog");

    /**
     * Instantiate a SmartCardDialog.
     */
    public SmartCardDialog(Frame mainFrame) throws GeneralSecurityException {
        // The true argument makes the dialog modal, so setVisible(true) in showSmartCardDialog
        // blocks until something hides the dialog.
        super(mainFrame, true);

        // Action for the Q or escape key
        Action quitAction = new AbstractAction("Quit") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };
        // Both 'q' and Escape are bound to this action through the root pane, so they work
        // wherever focus is inside the dialog; they hide the dialog without changing result.
        quitAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_Q));
        JComponent c = getRootPane();
        c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke('q'), "quitAction");
        c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "quitAction");
        c.getActionMap().put("quitAction", quitAction);

        setLayout(new BorderLayout());

        deco = new DecoratedPanel();
        deco.setLayout(new BorderLayout());
        add(deco, BorderLayout.CENTER);

        list = new FastList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JScrollPane slist = new JScrollPane(list);
        slist.setOpaque(false);
        slist.getViewport().setOpaque(false);
        slist.setBorder(BorderFactory.createEmptyBorder());
        deco.add(slist, BorderLayout.CENTER);

        Box southControls = Box.createVerticalBox();
        southControls.add(new JSeparator());
        JPanel buttonPanel = new JPanel(new FlowLayout());
        // One row with as many columns as there are buttons, so every button gets the same width
        // and the row reflows when Access is removed or re-added.
        buttonGrid = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonGrid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        access = new JButton("Access");
        access.setActionCommand("access");
        access.addActionListener(this);
        buttonGrid.add(access);
        JButton configure = new JButton("Configure");
        configure.setActionCommand("configure");
        configure.addActionListener(this);
        buttonGrid.add(configure);
        // Final so the anonymous listeners below can switch it; it stays disabled until a list
        // entry exists or is selected.
        final JButton ok = new JButton("OK");
        ok.setEnabled(false);
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        buttonGrid.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand("cancel");
        cancel.addActionListener(this);
        buttonGrid.add(cancel);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (list.getSelectedIndices().length > 0) {
                    ok.setEnabled(true);
                } else {
                    ok.setEnabled(false);
                }
            }
        });
        buttonPanel.add(buttonGrid);
        southControls.add(buttonPanel);

        add(southControls, BorderLayout.SOUTH);

        // Runs a short check as soon as the dialog appears; accessSmartCard(2) gives up after two
        // misses, about two seconds.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                accessSmartCard(2);
            }
        });

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // locationToIndex returns -1 only when no cell can be found, for example on an
                    // empty list; any other double-click takes the same path as the OK button.
                    int itemIndex = list.locationToIndex(e.getPoint());
                    if (itemIndex != -1) {
                        result = doOkAction() ? OK : ERROR;
                    }
                }
            }
        });

        list.getModel().addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
            }

            public void intervalAdded(ListDataEvent e) {
                ok.setEnabled(true); // catches the case when the list is empty
                // but a cert has been added.
            }

            public void intervalRemoved(ListDataEvent e) {
                if (((ListModel) e.getSource()).getSize() == 0) {
                    ok.setEnabled(false); // catches the case when the list is 1
                    // with alias selected but the entry
                    // is removed.
                }
            }
        });

        // These start values are set before the listener below is added, so setting them fires
        // nothing.
        flags.setValue("smartcard_available", false);
        flags.setValue("access_check_active", false);
        flags.addPropertyChangeListener("access_check_active",
                new PropertyChangeListener() {
                    public void propertyChange(final PropertyChangeEvent event) {
                        // A check ending on the timer thread is handled on the event thread.
                        if (!SwingUtilities.isEventDispatchThread()) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    propertyChange(event);
                                }
                            });
                            return;
                        }
                        // Only the change to false acts. The true value set when a check starts is
                        // ignored, and smartcard_available is read at the moment the event is
                        // handled.
                        if (event.getNewValue().equals(false)) {
                            LOG.fine("access check state change");
                            if (!flags.getValue("smartcard_available")) {
                                LOG.fine("smart card was unavailable");
                                handleUnavailableCard();
                            } else {
                                LOG.fine("smart card was available");
                                handleAvailableCard();
                            }
                            if (null != activityPanel) {
                                activityPanel.setVisible(false);
                                list.grabFocus();
                            }
                        }
                    }
                });

        setTitle("Select a CAC/PIV Certificate");
        setSize(400, 300);
        setLocationRelativeTo(mainFrame);
    }

    /**
     * Returns only after the modal dialog is hidden, giving whatever result the buttons or
     * double-click left behind.
     */
    public int showSmartCardDialog() throws GeneralSecurityException {
        setVisible(true);
        return getResult();
    }

    private void accessSmartCard(int secondsToWait) {
        // The flag is set to true before polling starts, so the false written when the check ends
        // is a real change that the listener sees.
        flags.setValue("access_check_active", true);
        pinRequested = false;
        // The progress panel is built once and reused as the glass pane; its cursor listener shows
        // the wait cursor only while the panel is visible.
        if (null == activityPanel) {
            activityPanel = ProgressPanel.getActivityPanel();
            activityPanel.addCancelListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    checkTask.cancel();
                }
            });
            activityPanel.addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent e) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }

                public void componentHidden(ComponentEvent e) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
            setGlassPane(activityPanel);
            validate();
        }
        try {
            checkTask = new TimerTask() {
                private int count = 0;

                public void run() {
                    // While the dialog is hidden the task returns without cancelling itself, so
                    // the timer keeps firing, but no polling is done.
                    if (!SmartCardDialog.this.isVisible()) {
                        return;
                    }
                    LOG.fine("Checking availability...");
                    try {
                        if (null == sc) {
                            sc = SmartCard.getSmartCard();
                            // Registering the dialog as the card's callback handler routes any PIN
                            // request back through handle.
                            sc.setCallbackHandler(SmartCardDialog.this);
                        }
                        if (sc.isAvailable()) {
                            // Availability is written before the active flag turns false, so the
                            // listener already sees true when it picks handleAvailableCard.
                            flags.setValue("smartcard_available", true);
                            flags.setValue("access_check_active", false);
                            cancel();
                        } else {
                            LOG.fine("Unavailable");
                            count++;
                            // The task runs once a second, so count is roughly the seconds spent
                            // waiting: with secondsToWait 2 (on open) the check gives up after the
                            // second miss, with 10 (Access button) after the tenth. A check that
                            // asked for the PIN ends at its first miss, as the polling was stopped.
                            if (count >= secondsToWait || pinRequested) {
                                LOG.fine("Timeout");
                                flags.setValue("access_check_active", false);
                                cancel();
                            }
                        }
                    } catch (Exception ee) {
                        // The check ends here, as it does on a timeout.
                        LOG.warning("Exception while checking for smart card: "
                                + ee);
                        flags.setValue("access_check_active", false);
                        cancel();
                    }
                }
            };
            activityPanel.setMessage("Accessing smart card...");
            activityPanel.setVisible(true);
            Timer timer = new Timer();
            // A new Timer is created for each check. A delay of 0 and a period of 1000 ms make the
            // first poll run at once and the next ones a second apart.
            timer.schedule(checkTask, 0, 1000);
        } catch (Exception ee) {
            // If scheduling fails, the flag still turns false, so the listener runs its
            // end-of-check handling.
            flags.setValue("access_check_active", false);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleAvailableCard() {
        try {
            LOG.fine("Reading certificates...");
            List<SmartCardAlias> aliases = sc.listCertAliases();
            LOG.fine("Read " + aliases.size() + " certificates");
            list.setListData(aliases.toArray(new Object[0]));
            SmartCardAlias aliasToSelect = null;
            // The last alias whose name contains either phrase wins. For aliases "Signature",
            // "Encryption", "Key Management", the code selects "Key Management". If none matches,
            // aliasToSelect stays null and setSelectedValue(null) leaves nothing selected.
            for (SmartCardAlias a : aliases) {
                if (a.getAlias().contains("Encryption")
                        || a.getAlias().contains("Key Management")) {
                    aliasToSelect = a;
                }
            }
            list.setSelectedValue(aliasToSelect, true);
            LOG.fine("Added certs to list");
            // With the certificates listed, the note and the Access button are no longer needed,
            // so the button is taken out of the grid and the row is laid out again.
            deco.setNoteVisible(false);
            access.setVisible(false);
            buttonGrid.remove(access);
            buttonGrid.validate();
        } catch (Exception e) {
            LOG.warning("Error in SmartCardDialog(): caught " + e);
            // On a read failure, the Access button goes back to the front of the grid and a note
            // asks the user to retry.
            buttonGrid.add(access, 0);
            String accessIndicator = access.getText();
            deco.setNote("A problem occurred - please click " + accessIndicator);
            deco.setNoteVisible(true);
            access.setVisible(true);
            buttonGrid.add(access, 0);
            buttonGrid.validate();
        }
    }

    private void handleUnavailableCard() {
        LOG.warning("CAC/PIV card not inserted");
        String accessIndicator = access.getText();
        deco.setNote("Please insert your CAC/PIV and click the "
                + accessIndicator + " button");
        deco.setNoteVisible(true);
        access.setVisible(true);
        // Index 0 puts Access first, ahead of Configure, OK and Cancel.
        buttonGrid.add(access, 0);
    }

    protected boolean doOkAction() {
        // The dialog is hidden only when the read succeeds, so after a failure the user can pick
        // another entry or retry.
        boolean success = readCert();
        if (success) {
            setVisible(false);
        }
        return success;
    }

    protected boolean readCert() {
        try {
            Object[] selected = list.getSelectedValues();
            if (selected != null) {
                SmartCardAlias alias = (SmartCardAlias) selected[0];
                // The alias field is assigned before the card reads, so a failing read can leave
                // it changed while certificate and keyPair still hold earlier values.
                this.alias = alias.getAlias();
                certificate = sc.getCertificate(alias.getAlias(), alias
                        .getProvider().getBuilder());
                PrivateKey priv = this.sc.getPrivateKeyHandle(alias);
                LOG.fine("read private key: " + priv.getClass());

                // We need to create the keypair here
                keyPair = new KeyPair(certificate.getPublicKey(), priv);
            }
            return true;
        } catch (Exception e) {
            LOG.warning("Unable to read the certificate: " + e);
            return false;
        }
    }

    /* The following method is from the CallbackHandler Interface */
    public void handle(Callback[] callbacks) {
        // Only PasswordCallback is answered. Its polling is cancelled and pinRequested is set, so
        // a running check ends at its next miss. The PinPanel then replaces the progress panel as
        // the glass pane, and the PIN returned by showPinPanel goes into the callback. Other
        // callback types are only logged.
        for (Callback cb : callbacks) {
            if (cb instanceof PasswordCallback) {
                LOG.info("Requesting PIN");
                if (null != checkTask) {
                    checkTask.cancel();
                }
                pinRequested = true;
                PinPanel panel = new PinPanel();
                setGlassPane(panel);
                validate();
                if (null != activityPanel && activityPanel.isVisible()) {
                    activityPanel.setVisible(false);
                }
                char[] pin = panel.showPinPanel();
                ((PasswordCallback) cb).setPassword(pin);
            } else {
                LOG.info("Requesting something else");
            }
        }
    }

    public void actionPerformed(ActionEvent ae) {
        // The commands match those set on the buttons in the constructor. "ok" leaves the dialog
        // open when reading fails, and "access" gives the card up to ten one-second polls.
        if (ae.getActionCommand().equals("cancel")) {
            result = CANCEL;
            setVisible(false);
        } else if (ae.getActionCommand().equals("ok")) {
            if (doOkAction()) {
                result = OK;
            } else {
                result = ERROR;
            }
        } else if (ae.getActionCommand().equals("configure")) {
            SCConfigDialog dialog = new SCConfigDialog(this, this);
            dialog.setVisible(true);
        } else if (ae.getActionCommand().equals("access")) {
            accessSmartCard(10);
        }
    }

    /**
     * Stays null until readCert succeeds, and keeps its last value after that.
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public int getResult() {
        return result;
    }

    public String getAlias() {
        return alias;
    }

}
