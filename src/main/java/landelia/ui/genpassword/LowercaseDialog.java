/*
 * Shows a modal dialog with one checkbox per lowercase character and reports which ones the user
 * allows. The constructor builds the layout and then blocks in setVisible(true) until the OK
 * branch of actionPerformed hides the dialog. A caller therefore reads getResult, isOUsed and
 * isLUsed only after construction returns. If the dialog is closed without OK, result stays false
 * and both flags keep the values passed in.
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

public class LowercaseDialog extends JDialog implements ActionListener {
	
	private JCheckBox useOCheckbox = null;
	private JCheckBox useLCheckbox = null;
	
	/**
	 * These start as the caller's values and change only when OK is pressed, so they are the
	 * answer if the window is closed another way.
	 */
	private boolean useO = true;
	private boolean useL = true;
	/**
	 * Becomes true only in the OK branch of actionPerformed, telling the caller the flags now
	 * reflect the checkboxes.
	 */
	private boolean result = false;
	
	public LowercaseDialog( Window parent, final boolean useO, final boolean useL ) {
		
		super(parent, "Lowercase Character Options", Dialog.ModalityType.APPLICATION_MODAL);
		
		this.useO = useO;
		this.useL = useL;
		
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
		useLCheckbox = new JCheckBox("l", this.useL);
		checkBoxBox.add(Box.createHorizontalGlue());
		checkBoxBox.add(useLCheckbox);
		checkBoxBox.add(Box.createHorizontalStrut(30));
		useOCheckbox = new JCheckBox("o", this.useO);
		checkBoxBox.add(useOCheckbox);
		checkBoxBox.add(Box.createHorizontalGlue());
		// The shared constraints keep gridx 0 from the label, so the checkbox row sits in the same
		// column one row lower.
		gbc.gridy = 1; gbc.insets = new Insets(10, 0, 0, 0);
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
		gbc.gridy = 3; gbc.anchor = GridBagConstraints.CENTER; gbc.insets = new Insets(10, 0, 0, 0);
		gbl.setConstraints(buttonBox, gbc);
		panel.add(buttonBox);
		
		add(panel);
		
		// Whenever the dialog gains focus, the OK button takes it, so keyboard activation hits OK
		// rather than Restore Defaults.
		addWindowFocusListener( new WindowAdapter() {
			public void windowGainedFocus(WindowEvent e) {
				okButton.requestFocusInWindow();
			}
		});
		
		pack();
		setLocationRelativeTo(getParent());
		// With application modality this call blocks until the dialog is hidden, so the
		// constructor returns only after the user is done.
		setVisible(true);
	}// end constructor
	
	public void actionPerformed( ActionEvent E ) {
		// Only the boxes are rechecked here; the flags keep their old values until OK copies the
		// boxes in.
		if( E.getActionCommand().equals("default") ) {
			useOCheckbox.setSelected(true);
			useLCheckbox.setSelected(true);
			repaint();
		}
		else if( E.getActionCommand().equals("ok") ) {
			useO = useOCheckbox.isSelected();
			useL = useLCheckbox.isSelected();
			result = true;
			setVisible(false);
		}
	}
	
	public boolean isOUsed() {
		return useO;
	}
	
	public boolean isLUsed() {
		return useL;
	}
	
	public boolean getResult() {
		return result;
	}
	
}//end class
