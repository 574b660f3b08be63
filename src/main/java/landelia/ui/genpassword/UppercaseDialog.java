/*
 * Modal dialog that asks whether the uppercase letters I, O and Q may appear in passphrases. The
 * constructor stores the caller's three flags, shows one checkbox per letter seeded from them, and
 * returns only after the dialog is hidden. The stored flags change only when OK copies the boxes
 * into them, so closing the window any other way leaves the caller's values unchanged and result
 * false.
 */
package landelia.ui.genpassword;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UppercaseDialog extends JDialog implements ActionListener {
	private JCheckBox												useICheckbox	= null;
	private JCheckBox												useOCheckbox	= null;
	private JCheckBox												useQCheckbox	= null;

	/**
	 * These field defaults are overwritten by the constructor arguments and change again only on
	 * OK.
	 */
	private boolean													useI			= true;
	private boolean													useO			= true;
	private boolean													useQ			= true;

	private boolean													result			= false;

	/**
	 * Constructor.
	 */
	public UppercaseDialog(final Window window, final boolean useI, final boolean useO, final boolean useQ) {
		super(window, "Uppercase Character Options", ModalityType.APPLICATION_MODAL);

		this.useI = useI;
		this.useO = useO;
		this.useQ = useQ;

		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		final JPanel panel = new JPanel(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JLabel label = null;

		gbc.gridx = 0;
		gbc.gridy = 0;
		label = new JLabel("Allow checked characters in passphrases.");
		layout.setConstraints(label, gbc);
		panel.add(label);

		// Glue on both ends centres the three checkboxes, and the 30-pixel struts space them
		// apart.
		final Box box = Box.createHorizontalBox();
		useICheckbox = new JCheckBox("I", this.useI);
		box.add(Box.createHorizontalGlue());
		box.add(useICheckbox);
		box.add(Box.createHorizontalStrut(30));
		useOCheckbox = new JCheckBox("O", this.useO);
		box.add(useOCheckbox);
		box.add(Box.createHorizontalStrut(30));
		useQCheckbox = new JCheckBox("Q", this.useQ);
		box.add(useQCheckbox);
		box.add(Box.createHorizontalGlue());

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(10, 0, 0, 0);
		layout.setConstraints(box, gbc);
		panel.add(box);

		final Box buttonBox = Box.createHorizontalBox();
		JButton button = new JButton("Restore Defaults");
		button.setActionCommand("default");
		button.addActionListener(this);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(button);
		buttonBox.add(Box.createHorizontalStrut(10));
		final JButton okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalGlue());

		gbc.gridy = 2;
		layout.setConstraints(buttonBox, gbc);
		panel.add(buttonBox);

		this.add(panel);
		
		// Moves keyboard focus to OK each time the dialog window gains focus.
		this.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent event) {
				okButton.requestFocusInWindow();
			}

		});

		this.pack();
		this.setLocationRelativeTo(this.getParent());
		this.setVisible(true);
	}

	// ---------------------------------------------------------------

	@Override
	public void actionPerformed(final ActionEvent ev) {
		if (ev.getActionCommand().equals("default")) {
			// Restore Defaults only rechecks the boxes. The flags keep their old values until OK
			// is pressed, so closing the dialog after this still returns the constructor's values.
			useICheckbox.setSelected(true);
			useOCheckbox.setSelected(true);
			useQCheckbox.setSelected(true);

			this.repaint();
		} else if (ev.getActionCommand().equals("ok")) {
			// The boxes are copied into the flags only here; after that, result is set and hiding
			// the dialog lets the modal constructor call return.
			useI = useICheckbox.isSelected();
			useO = useOCheckbox.isSelected();
			useQ = useQCheckbox.isSelected();
			result = true;
			this.setVisible(false);
		}
	}

	// ---------------------------------------------------------------

	/**
	 * @return the useI
	 */
	public boolean isIUsed() {
		return useI;
	}

	// ---------------------------------------------------------------

	/**
	 * @return the useO
	 */
	public boolean isOUsed() {
		return useO;
	}

	// ---------------------------------------------------------------

	/**
	 * @return the useQ
	 */
	public boolean isQUsed() {
		return useQ;
	}

	// ---------------------------------------------------------------

	/**
	 * @return the result
	 */
	public boolean getResult() {
		// False if the dialog was closed without OK, in which case the three flags still equal the
		// constructor arguments.
		return result;
	}

}
