package landelia.ui.smartcard;

import landelia.ui.OptionPanel;
import landelia.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPasswordField;

/**
 * Panel that lets you read a smart card PIN from the user.
 */
public class PinPanel
    extends OptionPanel
    implements ActionListener
{
    private JPasswordField pinField = null;

    /**
     * Constructs a new PinPanel.
     */
    public PinPanel()
    {
	final Box passBox = Box.createHorizontalBox();
	passBox.add(Box.createHorizontalGlue());
	this.pinField = new JPasswordField(12);
	this.pinField.addActionListener(this);
	passBox.add(this.pinField);
	GuiUtils.fixSize(this.pinField);
	passBox.add(Box.createHorizontalGlue());

	final String question = "Type your PIN";
	initialize(passBox, question, createButtons(OK | CANCEL), null);
    }

    /**
     * Shows the PIN panel.
     *
     * @return The PIN typed by the user.
     */
    public char[] showPinPanel()
    {
	// The typed PIN is returned whatever way the panel was closed; this method has no confirmed or
	// cancelled result.
	showPanel(this.pinField);
	return(this.pinField.getPassword());
    }

    /**
     * Processes action events.
     *
     * @param evt The action event.
     */
    public void actionPerformed(final ActionEvent evt)
    {
	// Pressing Enter in the PIN field closes the panel.
	hidePanel();
    }
}
