/*
 * Collects a person's name, organization, phone number and email in a modal form that is filled
 * with the given values and shown during construction. The constructor does not return until OK or
 * Cancel hides the dialog; the caller then reads the field getters and uses getExitStatus to tell
 * OK from Cancel. The getters read the text boxes directly, so they report whatever the user
 * typed, even after Cancel.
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

public class KeychainPersonDialog extends JDialog implements ActionListener {
	/**
	 * Created during field initialization, before the constructor body calls init, so init can
	 * place these boxes and fill their text.
	 */
	private JTextField name = new JTextField(20);
	private JTextField organization = new JTextField(20);
	private JTextField phoneNumber = new JTextField(20);
	private JTextField emailAddress = new JTextField(20);
	private String exitAction = null;
	
	/**
	 * The Dialog and Frame variants differ only in the owner passed to the modal JDialog
	 * constructor.
	 */
	public KeychainPersonDialog(Dialog parent, Component c, String name, String organization, String number, String email) {
		super(parent, "Enter Information", true);
		init(c, name, organization, number, email);
	}
	
	public KeychainPersonDialog(Frame parent, Component c, String name, String organization, String number, String email) {
		super(parent, "Enter Information", true);
		init(c, name, organization, number, email);
	}
	
	private void init(Component c, String persName, String orgName, String phone, String email) {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Each row is a label, a five-pixel gap and the text box; the five-pixel rigid areas added
		// between rows space them vertically.
		JPanel namePanel = createInfoPanel("Name", name);
		name.setText(persName);
		mainPanel.add(namePanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0,5)));
		JPanel orgPanel = createInfoPanel("Organization", organization);
		organization.setText(orgName);
		mainPanel.add(orgPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0,5)));
		JPanel phonePanel = createInfoPanel("Phone number", phoneNumber);
		phoneNumber.setText(phone);
		mainPanel.add(phonePanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0,5)));
		JPanel emailPanel = createInfoPanel("Email address", emailAddress);
		emailAddress.setText(email);
		mainPanel.add(emailPanel);
		
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		// Pressing Enter in any field acts as OK, since OK is the root pane's default button.
		this.getRootPane().setDefaultButton(okButton);
		
		Container panel = this.getContentPane();
		panel.add(mainPanel, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.PAGE_END);
		
		// pack sizes the window from the rows first, then it is centred on c and shown; showing is
		// last because the modal call blocks until actionPerformed hides it.
		pack();
		setLocationRelativeTo(c);
		setVisible(true);
	}
	
	private JPanel createInfoPanel(String typeName, JTextField typeValue) {
		JPanel returnPanel = new JPanel();
		returnPanel.setLayout(new BoxLayout(returnPanel, BoxLayout.LINE_AXIS));
		
		returnPanel.add(new JLabel(typeName));
		returnPanel.add(Box.createRigidArea(new Dimension(5,0)));
		returnPanel.add(typeValue);
		
		return returnPanel;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// The command is stored before hiding, so the value is already in place when the blocked
		// caller resumes.
		exitAction = ae.getActionCommand();
		setVisible(false);
	}
	
	/**
	 * Overrides Component.getName, so any Swing code asking for this component's name gets the
	 * typed person name instead.
	 */
	@Override
	public String getName() {
		return name.getText();
	}
	
	public String getOrganization() {
		return organization.getText();
	}
	
	public String getPhoneNumber() {
		return phoneNumber.getText();
	}
	
	public String getEmailAddress() {
		return emailAddress.getText();
	}
	
	/**
	 * @return true if OK was selected, or false if CANCEL was selected
	 */
	public boolean getExitStatus() {
		// Closing the window without pressing a button leaves exitAction null, which also counts
		// as false.
		if(exitAction == null || exitAction.equals("Cancel")) return false;
		else return true;
	}
}
