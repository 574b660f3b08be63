/*
 * Modal form asking for a website's name and URL. Construction builds the form, pre-fills both
 * fields and shows it, and because the dialog is modal the constructor does not return until OK or
 * Cancel hides it. Callers then read getExitStatus, getSiteName and getUrl on the returned object.
 */
package landelia.ui.keychain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class KeychainWebsiteDialog extends JDialog implements ActionListener {

	private JTextField siteName = new JTextField(20);
	private JTextField url = new JTextField(20);
	/**
	 * Action command of the button that closed the dialog; it stays null if the window is closed
	 * another way, such as from its title bar.
	 */
	private String exitAction = null;
	
	public KeychainWebsiteDialog (Dialog theDialog, Component parent,
			String siteName, String siteUrl) {
		// Both constructors pass true for modality, which is what makes init block when it shows
		// the dialog.
		super (theDialog, "Enter Information", true);
		init(parent, siteName, siteUrl);
	}
	
	public KeychainWebsiteDialog (Frame theFrame, Component parent,
			String siteName, String siteUrl) {
		super (theFrame, "Enter Information", true);
		init(parent, siteName, siteUrl);
	}
	
	private void init (Component parent,
			String theSiteName, String theUrl) {

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		labelPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel siteNamePanel = createInfoPanel("Site Name", siteName);
		siteName.setText(theSiteName);
		labelPanel.add(siteNamePanel);
		
		labelPanel.add(Box.createRigidArea(new Dimension(0,5)));
		JPanel urlPanel = createInfoPanel("Site URL", url);
		url.setText(theUrl);
		labelPanel.add(urlPanel);	
		
		labelPanel.add(Box.createRigidArea(new Dimension(0,5)));
		JPanel buttonPanel = new JPanel();
		JButton button = new JButton("OK");
		button.setActionCommand("OK");
		button.addActionListener(this);
		buttonPanel.add(button);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		
		// OK is the default button, so pressing Enter in either field accepts the form.
		this.getRootPane().setDefaultButton(button);
		
		Container content = this.getContentPane();
		content.add(labelPanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.PAGE_END);
		
		this.pack();
		this.setLocationRelativeTo(parent);
		// Showing a modal dialog blocks here until actionPerformed hides it, so this must stay the
		// last step of init.
		this.setVisible(true);
	}
	
	/**
	 * Creates a Info Panel with a Label and Text Box.
	 * @param label -- Prompts the user
	 * @param textPanel -- The text box.
	 * @return a panel holding the label and the text box side by side
	 */
	private JPanel createInfoPanel (String label, JTextField textPanel) {
		JPanel retPanel = new JPanel();
		retPanel.setLayout(new BoxLayout(retPanel, BoxLayout.X_AXIS));
		JLabel labelPanel = new JLabel(label);
		retPanel.add(labelPanel);
		retPanel.add(Box.createRigidArea(new Dimension(5,0)));
		retPanel.add(textPanel);
		return retPanel;
	}
	
	public void actionPerformed (ActionEvent ae) {
		// Records which button was pressed before hiding, which ends the blocking setVisible call
		// in init.
		exitAction = ae.getActionCommand();
		this.setVisible(false);
	}
	
	public String getSiteName() {
		return (siteName.getText());
	}
	
	public String getUrl() {
		return (url.getText());
	}

	public boolean getExitStatus () {
		// True only after OK: a Cancel press, or a window close that left exitAction null, both
		// count as cancelled.
		if (exitAction != null && !exitAction.equals("Cancel")) {
			return true;
		}
		else {
			return false;
		}
	}
}
