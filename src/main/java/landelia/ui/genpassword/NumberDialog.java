/*
 * Presents a modal dialog of three digit checkboxes and reports which of them stay allowed. The
 * constructor lays out a label, the checkbox row and a button row, then blocks in setVisible(true)
 * until the OK branch of actionPerformed hides it. The caller then reads getResult and the three
 * is…Used accessors. If the window is closed without OK, result stays false and each flag keeps
 * the value it was constructed with.
 */
package landelia.ui.genpassword;

import java.awt.Dialog;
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

public class NumberDialog extends JDialog implements ActionListener {
	
	private JCheckBox use0Checkbox = null;
	private JCheckBox use1Checkbox = null;
	private JCheckBox use6Checkbox = null;
	
	/**
	 * The true defaults are replaced in the constructor before any use; after that these change
	 * only when OK copies them from the checkboxes.
	 */
	private boolean use0 = true;
	private boolean use1 = true;
	private boolean use6 = true;
	/**
	 * Set true only by the OK branch, so false means the flags still hold the caller's original
	 * values.
	 */
	private boolean result = false;
	
	public NumberDialog( Window parent, final boolean use0, final boolean use1, final boolean use6 ) {
		
		super(parent, "Numeral Options", Dialog.ModalityType.APPLICATION_MODAL);
		
		this.use0 = use0;
		this.use1 = use1;
		this.use6 = use6;
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		
		//main content panel
		JPanel panel = new JPanel( gbl );
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		
		//label
		gbc.gridx = 0; gbc.gridy = 0;
		JLabel label = new JLabel("Allow checked characters in passphrases.");
		gbl.setConstraints(label, gbc);
		panel.add(label);
		
		//selection checkboxes
		Box checkBoxBox = Box.createHorizontalBox();
		use0Checkbox = new JCheckBox("0", this.use0);
		checkBoxBox.add(Box.createHorizontalGlue());
		checkBoxBox.add(use0Checkbox);
		checkBoxBox.add(Box.createHorizontalStrut(30));
		use1Checkbox = new JCheckBox("1", this.use1);
		checkBoxBox.add(use1Checkbox);
		checkBoxBox.add(Box.createHorizontalStrut(30));
		use6Checkbox = new JCheckBox("6", this.use6);
		checkBoxBox.add(use6Checkbox);
		checkBoxBox.add(Box.createHorizontalGlue());
		// Reusing one constraints object means every later component inherits whatever insets and
		// anchor were last set.
		gbc.gridx = 0; gbc.gridy = 1; gbc.insets = new Insets(10, 0, 0, 0);
		gbl.setConstraints(checkBoxBox, gbc);
		panel.add(checkBoxBox);
		
		//buttons
		Box buttonBox = Box.createHorizontalBox();
		JButton defaultButton = new JButton("Restore Defaults");
		defaultButton.setActionCommand("default");
		defaultButton.addActionListener(this);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(defaultButton);
		buttonBox.add(Box.createHorizontalStrut(10));
		final JButton okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalGlue());
		// Insets are not reset here, so the button row inherits the 10-pixel top gap set for the
		// checkbox row.
		gbc.gridx = 0; gbc.gridy = 2; gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(buttonBox, gbc);
		panel.add(buttonBox);
		
		add(panel);
		
		// Each focus gain moves focus onto OK, keeping keyboard activation off Restore Defaults.
		addWindowFocusListener( new WindowAdapter() {
			public void windowGainedFocus(WindowEvent e) {
				okButton.requestFocusInWindow();
			}
		});
		
		pack();
		setLocationRelativeTo(getParent());
		// Blocks until setVisible(false) or a window close hides the modal dialog.
		setVisible(true);
	}// end constructor
	
	public void actionPerformed( ActionEvent E ) {
		// Restore Defaults rechecks all three boxes but leaves the flags and result untouched;
		// pressing OK is still required to apply them.
		if( E.getActionCommand().equals("default") ) {
			use0Checkbox.setSelected(true);
			use1Checkbox.setSelected(true);
			use6Checkbox.setSelected(true);
			repaint();
		}
		else if( E.getActionCommand().equals("ok") ) {
			use0 = use0Checkbox.isSelected();
			use1 = use1Checkbox.isSelected();
			use6 = use6Checkbox.isSelected();
			result = true;
			setVisible(false);
		}
	}
	
	public boolean is0Used() {
		return use0;
	}
	
	public boolean is1Used() {
		return use1;
	}
	
	public boolean is6Used() {
		return use6;
	}
	
	/**
	 * Returns false after the title-bar close, because hiding the dialog that way skips the OK
	 * branch.
	 */
	public boolean getResult() {
		return result;
	}
	
}//end class
