package landelia.ui.wizards;

import landelia.ui.OptionPanel;
import landelia.util.FileUtils;
import landelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Panel for choosing the archive file to write and whether it should be compressed.
 */
@SuppressWarnings("serial")
public class ArchivePanel extends OptionPanel {

	/** Used to display the filename to save the archive as*/
	private JTextField _fileName = null;
	/** File chooser, created on first use */
	private JFileChooser _chooser = null;
	/** The checkbox used to determine whether or not the archive should be compressed*/
	private JCheckBox _compress = null;
	/** The extension of this archive, always starting with a dot*/
	private String _extension = null;
	/** The base path that relative file names are resolved against*/
	private String _basePath = null;
	
	/**
	 * Constructor for the Archive Panel
	 * @param title The title to display at the top of the panel.
	 * @param extension The extension of the archive to create.
	 */
	public ArchivePanel(String title, String extension) {
		// Normalises the extension so it always starts with a dot; "zip" and ".zip" both give
		// ".zip", which the suffix checks and appends below depend on.
		if(!extension.startsWith("."))
		{
			_extension = "."+extension;
		}
		else
		{
			_extension = extension;
		}		
		List<JButton> options = new LinkedList<JButton>();
		Box panel = Box.createVerticalBox();
		JPanel fileBox = new JPanel( new BorderLayout(8, 0) );
		fileBox.setOpaque( false );
		_fileName = new JTextField( 20 );
		//create the cancel button.
		JButton cancelButton = new JButton( "Cancel" );
		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// CANCEL marks this panel as cancelled, the same code EncryptConfigWizard checks
				// on its meta data panel.
				setResult( CANCEL );
				hidePanel();
			}
		});	
		//End cancel button creation
		//Create the next button.
		final JButton next = new JButton( "Next >>" );
		// Starts disabled because the field starts empty; the document listener enables it once
		// there is text.
		next.setEnabled( false );
		next.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// OK marks Next; callers tell it apart from CANCEL.
				setResult( OK );
				hidePanel();
			}
		});
		//Enable the next button only when text exists in _fileName
		_fileName.getDocument().addDocumentListener(new DocumentListener(){

			public void changedUpdate(DocumentEvent event) {
				//The document attributes have changed.. Nothing to do
			}

			// Any insert leaves the text non-empty, so enabling here needs no length check.
			public void insertUpdate(DocumentEvent event) {
				//Something has been inserted into the document, so _fileName is not empty anymore, so make sure next is enabled.
				next.setEnabled(true);
			}

			public void removeUpdate(DocumentEvent event) {
				//Something has been removed from the document, check is the document is now empty, if so disable next if it is not already.
				Document doc = event.getDocument();
				// Only a removal can empty the field, so this is the one place that disables Next
				// again.
				if(doc.getLength() == 0 && next.isEnabled())
				{
					next.setEnabled(false);
				}
			}
		});
		//End enabling of the next button.	
		//Create the fileName display.
		_fileName.addActionListener( new ActionListener(){
			// Pressing Enter in the field acts as clicking Next, so it is ignored while Next is
			// disabled.
			public void actionPerformed(ActionEvent e){  
				next.doClick();
			}
		});
		fileBox.add( _fileName, BorderLayout.CENTER );	
		//File name display creation end.
		//Create the choose file button.
		final JButton chooseFile = new JButton( "Choose File" );
		chooseFile.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				// The chooser is created on first use and then reused, so later dialogs open where
				// the last one left off.
				if (_chooser == null) _chooser = new JFileChooser();
				if (JFileChooser.APPROVE_OPTION == _chooser.showSaveDialog(ArchivePanel.this)) {
					try {
						String path = _chooser.getSelectedFile().getPath();
						// Only the path is lowercased for this test, so "Foo.ZIP" is kept as
						// typed, but a mixed-case extension such as ".Zip" would never match and
						// would be appended again.
						if(!path.toLowerCase().endsWith(_extension))
						{
							path = path + _extension;
						}						
						_fileName.setText( path);
						// Focus moves to Next so Enter or Space can confirm the chosen file
						// straight away.
						next.requestFocus();
					} catch (NullPointerException npe) {} // no file selected
				}
			}
		});
		//End choose file button
		fileBox.add( chooseFile, BorderLayout.EAST );	
		GuiUtils.fixMaxHeight( fileBox );
		panel.add( fileBox );
		panel.add( Box.createVerticalStrut( 16 ) );
		Box checkBoxHorizontalFlow = Box.createHorizontalBox();		
		checkBoxHorizontalFlow.add( Box.createHorizontalGlue() );
		_compress = new JCheckBox( "Compress" );
		_compress.setContentAreaFilled( false );
		checkBoxHorizontalFlow.add( _compress );		
		checkBoxHorizontalFlow.add( Box.createHorizontalGlue() );		
		panel.add( checkBoxHorizontalFlow );
		//Add the options in order, left to right.
		options.add( cancelButton );
		options.add( next );
		initialize( panel, title, options, null );
	}
	
	/**
	 * Override OptionPanel showPanel() so that our focus is correct.
	 */
	public int showPanel() {
		// Passes the text field so it has focus as soon as the panel is shown.
		return super.showPanel(_fileName);

	}
	
	/*
	 * Fields GetterSetters found below.
	 */
	
	/**
	 * Get the base path.
	 * @return The base path that relative file names are resolved against. 
	 */
	public String getBasePath() {
		return _basePath;
	}
	/**
	 * Any path given will be converted to an absolute path
	 * @param basePath The path relative file names are resolved against. Converted to it's absolute path.
	 */
	public void setBasePath( String basePath ) {
		// Stored as absolute, so getFile() gives an absolute path even if the working directory
		// changes later.
		_basePath = new File(basePath).getAbsolutePath();
	}	
	/**
	 * Set the name of the file.
	 * @param fn This string does not need to have an extension on it.
	 */
	public void setFile( String fn ) {
		_fileName.setText( fn );
	}	
	/**
	 * This method converts the fileName given to an absolute system-dependent path.
	 * Note: in the case that no path is given (i.e. just a file name), the file will
	 * be under the same directory as the base path.
	 * @return The absolute path to where the archive is stored.
	 */
	public String getFile() {
		// Empty text gives just the extension, for example ".zip" under the base path.
		String name = _fileName.getText();
		if( !FileUtils.hasExtension( name, _extension ) )
		{
			name = name + _extension;
		}
		File file = new File( name );
		if( !file.isAbsolute() )
		{
			// A relative name is resolved against the base path; if no base path was set, the
			// parent is null and the name resolves against the working directory.
			file = new File( _basePath, name );
		}
		return file.getAbsolutePath();
	}	
	/**
	 * Select or deselect the compression option
	 * @param enabled whether the option is selected
	 */
	public void setCompressEnabled( boolean enabled ) {
		_compress.setSelected( enabled );
	}
	/**
	 * Getter for whether the compress option was selected.
	 * @return whether the compress option was selected.
	 */
	public boolean isCompressSelected(){
		return _compress.isSelected();
	}
	/**
	 * Clears the file name and deselects the compression option.
	 */
	public void reset(){
		// Clearing the text fires removeUpdate, which disables Next again.
		_fileName.setText(null);
		_compress.setSelected( false );
	}
}
