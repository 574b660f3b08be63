/*
 * Shows a modal prompt with two buttons for choosing where PKI keys come from, a file or a smart
 * card. Construction blocks until a button is pressed, because init makes the modal dialog
 * visible; the pressed button's action command is kept and read back through getExitStatus.
 */
package landelia.ui.keychain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class KeychainPKIDialog extends JDialog implements ActionListener {
	private String exitAction = null;

	public KeychainPKIDialog(Dialog parent, Component c) {
		super(parent, "Choose PKI source", true);
		init(c);
	}

	public KeychainPKIDialog(Frame parent, Component c) {
		super(parent, "Choose PKI source", true);
		init(c);
	}

	/**
	 * Each button's action command, not its label, is what getExitStatus reports: "file" or
	 * "smartcard".
	 */
	private void init(Component c) {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 45, 5, 45));
		
		JPanel selectFilePanel = new JPanel();
		JButton fileButton = new JButton("File");
		fileButton.setActionCommand("file");
		fileButton.addActionListener(this);
		selectFilePanel.add(fileButton);
		mainPanel.add(selectFilePanel);
		
		JPanel selectCACPanel = new JPanel();
		JButton cacButton = new JButton("CAC/PIV");
		cacButton.setActionCommand("smartcard");
		cacButton.addActionListener(this);
		selectCACPanel.add(cacButton);
		mainPanel.add(selectCACPanel);

		Container content = this.getContentPane();
		content.add(mainPanel, BorderLayout.CENTER);

		pack();
		// Placed after pack so centering uses the packed size; setVisible comes last because a
		// modal dialog does not return until it is hidden.
		setLocationRelativeTo(c);
		setVisible(true);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Hiding the dialog is what lets the blocked constructor return to its caller.
		exitAction = ae.getActionCommand();
		setVisible(false);
	}

	/**
	 * @return the action command of the chosen PKI source, or "none" if nothing was chosen
	 */
	public String getExitStatus() {
		if(exitAction == null || exitAction.equals("Cancel")) return "none";
		else return exitAction;
	}
}
