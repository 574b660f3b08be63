package landelia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 *  Default handler for when authorization information is needed during
 *  set-up of smart card services.
 *  
 *
 */
public class DefaultSmartCardHandler implements CallbackHandler
{
	private static final Logger _LOG =
		Logger.getLogger("landelia.util.DefaultSmartCardHandler");

	
	/* ********************************************************************
	 * Public Methods
	 * ********************************************************************/
	
	/**
	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
	 */
	public void handle(Callback[] callbacks)
	{
		// A separate PIN dialog is shown for each PasswordCallback. Other callback types are
		// logged and skipped rather than rejected.
		for (Callback cb : callbacks)
		{
			if (cb instanceof PasswordCallback)
			{
				char[] pin = showPinDialog();
				((PasswordCallback)cb).setPassword(pin);
			}
			else
				_LOG.info("Unhandled callback type: " + cb.toString());
		}
	}
	
	
	/* ********************************************************************
	 * Protected Methods
	 * ********************************************************************/

	/**
	 * Shows a modal, undecorated dialog asking the user for the PIN.
	 * The dialog closes when ENTER is pressed in the field.
	 * 
	 * @return the entered password, as a character array
	 */
	protected char[] showPinDialog()
	{
		final JPasswordField pinFld = new JPasswordField(10);
		final JDialog pinDlg = new JDialog();

		pinDlg.setModal(true);
		pinDlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// With no decorations the dialog has no close button, so ENTER in the field is the only
		// way to close it.
		pinDlg.setUndecorated(true);
		
		Box hBox = Box.createHorizontalBox();
		hBox.add(new JLabel("PIN"));
		hBox.add(Box.createHorizontalStrut(8));
		hBox.add(pinFld);
		hBox.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

		// Give the field the focus once it is shown
		pinFld.addComponentListener(new ComponentAdapter() {
									public void componentShown(ComponentEvent e) {
										// Focus is requested once the field is shown, since
										// requesting it earlier has no window to take effect in.
										pinFld.requestFocusInWindow();
									}});
		
		// Force the JDialog to get disposed when ENTER is pressed
		pinFld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Disposing the dialog ends the modal wait in setVisible below.
				pinDlg.dispose();
			}});
		
		pinDlg.add(hBox);

		pinDlg.pack();
		pinDlg.setLocationRelativeTo(null);
		// The dialog is modal, so this blocks until it is disposed. The password is read only
		// after the user presses ENTER.
		pinDlg.setVisible(true);

		// The field's contents are returned as entered, with no check for an empty PIN.
		return pinFld.getPassword();
	}
}
