/*
 * Builds an option panel where the user types a certificate file path or browses to one, then
 * confirms it with OK. A listener on the text field's document keeps OK enabled exactly while the
 * field holds text. Pressing Enter in the field clicks OK, but only if OK is enabled. OK sends an
 * ActionEvent with this panel as source and command "file chosen" to every registered listener in
 * the order they were added, and the listeners then read the path back through getFileName. The
 * file chooser is created on the first browse and reused after that.
 */
package landelia.ui.wizards;

import landelia.ui.GlassButton;
import landelia.ui.OptionPanel;
import landelia.util.FileUtils;
import landelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class PKIFilePanel extends OptionPanel {
	private JTextField fileNameField = null;
	private JFileChooser chooser = null;
	/**
	 * Listeners are notified in the order they were added, and the list allows duplicates, so a
	 * listener added twice gets each event twice.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	
	private final String note = "Select a PKI or X509 Certificate file";
	private static final Logger LOG = Logger.getLogger("landelia.ui.PKIFilePanel");
	
	public PKIFilePanel() {
		JButton clearButton = new GlassButton("Clear");
		clearButton.addActionListener( new ActionListener() {
			public void actionPerformed (ActionEvent evt) {
				// Setting null empties the document, which fires removeUpdate with length 0 and so
				// disables OK.
				fileNameField.setText( null);
			}
		});
		
		final JButton okButton = new GlassButton( "OK");
		// OK starts disabled because the field starts empty, and the document listener below is
		// what enables it.
		okButton.setEnabled( false);
		okButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				ActionEvent ae = new ActionEvent( PKIFilePanel.this, ActionEvent.ACTION_PERFORMED, "file chosen");
				PKIFilePanel.this.throwAction( ae);
			}
		});
		
		LinkedList<JButton> buttons = new LinkedList<JButton>();
		buttons.add( clearButton);
		buttons.add( okButton);
		
		Box form = Box.createVerticalBox();
		
		final JPanel fileSelectionPanel = new JPanel( new BorderLayout( 8, 0));
		fileSelectionPanel.setOpaque( false);
		
		fileNameField = new JTextField( 20);
		// Any insertion leaves the text non-empty, so insertUpdate enables OK without checking. A
		// removal disables OK only when the document ends up empty.
		fileNameField.getDocument().addDocumentListener( new DocumentListener() {
			public void changedUpdate(DocumentEvent evt) {
			}
			public void insertUpdate(DocumentEvent evt) {
				okButton.setEnabled( true);
			}
			public void removeUpdate(DocumentEvent evt) {
				if ( evt.getDocument().getLength() == 0) {
					okButton.setEnabled( false);
				}
			}
		});
		fileNameField.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				if ( okButton.isEnabled()) {
					okButton.doClick();
				}
			}
		});
		fileSelectionPanel.add( fileNameField, BorderLayout.CENTER);
		
		JButton pathButton = new GlassButton( "Location...");
		pathButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) {
				if ( chooser == null) {
					chooser = new JFileChooser();
				}
				// A fresh filter is installed on every open, and the chooser instance is reused, so
				// the previous one is cleared first. Readable directories stay visible for
				// navigation, and files are shown only with a cer or x509 extension.
				chooser.resetChoosableFileFilters();
				chooser.setFileFilter( new FileFilter() {
					public boolean accept(File pathname) {
						if ( !pathname.canRead())
							return false;

						if ( pathname.isDirectory() && pathname.canRead())
							return true;

						// Files are matched on the value from FileUtils.getNormalizedExtension,
						// compared exactly with "cer" and "x509".
						String ext = FileUtils.getNormalizedExtension(pathname);

						if ( ext.equals("cer"))
							return true;

						if ( ext.equals("x509"))
							return true;
						
						return false;
					}

					public String getDescription() {
						return "X509 Certificates (*.cer, *.x509)";
					}
				});
				chooser.setMultiSelectionEnabled( false);
				
				// The open dialog is modal, so this call returns only once the user approves or
				// dismisses it.
				int ret = chooser.showOpenDialog( PKIFilePanel.this);
				
				if ( ret != JFileChooser.APPROVE_OPTION) {
					LOG.info("User cancelled");
					return;
				}
				
				try {
					String filename = chooser.getSelectedFile().getPath();
					// Setting the text fires insertUpdate, which enables OK before focus moves to
					// it.
					fileNameField.setText( filename);
					okButton.requestFocus();
				} catch (NullPointerException npe) {
				}
			}
		});
		
		fileSelectionPanel.add( pathButton, BorderLayout.EAST);

		GuiUtils.fixMaxHeight( fileSelectionPanel);
		form.add( fileSelectionPanel);
		
		initialize( form, note, buttons, null);
	}
	
	public void addActionListener( ActionListener al) {
		listeners.add( al);
	}
	
	public void clearActionListeners() {
		listeners.removeAll( listeners);
	}
	
	private void throwAction( ActionEvent ae) {
		for ( ActionListener l : listeners) {
			l.actionPerformed( ae);
		}
	}

	/**
	 * Returns whatever text is in the field, whether it was typed or chosen, and the chooser's
	 * extension filter is not applied to it.
	 */
	public String getFileName() {
		return fileNameField.getText();
	}
}
