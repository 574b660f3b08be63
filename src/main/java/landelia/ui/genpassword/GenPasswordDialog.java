package landelia.ui.genpassword;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Stand-alone dialog holding a GenPasswordPanel; the passphrase is taken with its Copy button.
 * Closing only hides it, so the cached dialog can be shown again.
 */
public class GenPasswordDialog extends JDialog {
	
	public GenPasswordDialog( JFrame parent ) {
		
		super(parent, "Generate Passphrase");
		
		GenPasswordPanel panel = new GenPasswordPanel(this, false);
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		add(panel);
		
		// Packed first so the size is known when the dialog is placed relative to its parent.
		pack();
		setLocationRelativeTo(getParent());
	}// end constructor
	
}//end class
