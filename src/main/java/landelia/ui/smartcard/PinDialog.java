/*
 * Modal dialog that asks for a PIN and reports whether the user confirmed it. showPinDialog blocks
 * in setVisible until actionPerformed hides the dialog. The OK button and Enter in the PIN field
 * both send the "ok" command and set the result true, Cancel sets it false, and getPassword then
 * reads the typed characters.
 */
package landelia.ui.smartcard;

import landelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialog that allows the user to enter a PIN.
 */
public class PinDialog
    extends JDialog
    implements ActionListener
{
    private JPasswordField pinField = null;
    /**
     * Starts false and is not reset between showings, so closing the window without a button
     * returns whatever the last button press set.
     */
    private boolean result = false;

    public PinDialog(final Window parent)
    {
	// Application modality is what makes setVisible(true) in showPinDialog block until the dialog
	// is hidden.
	super(parent, Dialog.ModalityType.APPLICATION_MODAL);
	this.setLayout(new BorderLayout());

	final JPanel panel = new JPanel(new BorderLayout());
	final Box box = Box.createVerticalBox();
	panel.add(box, BorderLayout.CENTER);

	final Box messageBox = Box.createHorizontalBox();
	box.add(messageBox);
	final JPanel messagePanel = new JPanel(new GridLayout(1, 0));
	messagePanel.setOpaque(false);
	messagePanel.setBorder(BorderFactory.createEmptyBorder
			       (32, 16, 32, 16));
	messageBox.add(messagePanel);

	Box passBox = Box.createHorizontalBox();
	passBox.add(Box.createHorizontalGlue());
	this.pinField = new JPasswordField(12);
	// Enter in the field is handled like the OK button.
	this.pinField.setActionCommand("ok");
	this.pinField.addActionListener(this);
	passBox.add(this.pinField);
	GuiUtils.fixSize(this.pinField);

	passBox.add(Box.createHorizontalGlue());
	messagePanel.add(passBox);

	this.add(panel, BorderLayout.CENTER);

	final JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 8, 0));
	buttonPanel.setOpaque(false);
	final Box southBox = Box.createHorizontalBox();
	southBox.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	southBox.add(Box.createHorizontalGlue());
	southBox.add(buttonPanel);
	southBox.add(Box.createHorizontalGlue());
	this.add(southBox, BorderLayout.SOUTH);

	final JButton cancel = new JButton("Cancel");
	cancel.setActionCommand("cancel");
	cancel.addActionListener(this);
	buttonPanel.add(cancel);

	final JButton ok = new JButton("Ok");
	ok.setActionCommand("ok");
	ok.addActionListener(this);
	buttonPanel.add(ok);
	GuiUtils.fixMaxSize(buttonPanel);

	this.setTitle("Type your PIN");
	this.setSize(200,150);
	this.setLocationRelativeTo(parent);
    }

    public boolean showPinDialog()
    {
	this.setVisible(true);
	return(this.result);
    }

    public void actionPerformed(final ActionEvent evt)
    {
	// Any command other than "ok", which here can only be "cancel", counts as a refusal.
	if(evt.getActionCommand().equals("ok"))
	{
	    this.result = true;
	}
	else
	{
	    this.result = false;
	}

	this.setVisible(false);
    }

    /**
     * Read after showPinDialog returns; the field keeps its text, so a later showing starts with
     * the previous PIN.
     */
    public char[] getPassword()
    {
	return(this.pinField.getPassword());
    }
}
