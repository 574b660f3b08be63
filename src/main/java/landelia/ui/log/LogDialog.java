/*
 * Shows a list model of log records in a dialog and can write them to a text file. The constructor
 * builds a scrolling list drawn by LogRecordCellRenderer, with Close and Save buttons beneath it.
 * Close only hides the dialog. Save walks the same model the list displays, so what gets written
 * is whatever the model holds when the button is clicked.
 */
package landelia.ui.log;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Displays a log in a dialog.
 */
public class LogDialog
    extends JDialog
{
    /**
     * Shared by the list and the save handler, and every element is cast to LogRecord while
     * saving.
     */
    private ListModel _logListModel = null;
    /**
     * Created on the first save and then kept, so later saves open in the directory the chooser
     * last used.
     */
    private JFileChooser _chooser = null;
    
    private static final Logger _LOG = Logger.
    	getLogger("landelia.ui.LogDialog");

    /**
     * Constructs a new LogDialog.
     * @param parent The parent frame of this dialog.
     * @param logModel The model containing the message log.
     */
    public LogDialog(final JFrame parent, final ListModel logModel)
    {
	super(parent);
	setLayout(new BorderLayout());
	this._logListModel = logModel;
	final JList list = new JList(this._logListModel);
	list.setCellRenderer(new LogRecordCellRenderer());
	list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	add(new JScrollPane(list), BorderLayout.CENTER);
	final JPanel buttonPanel = new JPanel(new FlowLayout());
	final JPanel buttonBox = new JPanel(new GridLayout(1, 2, 8, 0));
	buttonPanel.add(buttonBox);
	final JButton closeButton = new JButton("Close");
	closeButton.addActionListener(new ActionListener()
	    {
		public void actionPerformed(final ActionEvent evt)
		{
		    // Hides rather than disposes, so the same dialog and its model can be shown again.
		    LogDialog.this.setVisible(false);
		}
	    });
	buttonBox.add(closeButton);
	final JButton saveButton = new JButton("Save to File");
	saveButton.addActionListener(new ActionListener()
	    {
		public void actionPerformed(final ActionEvent evt)
		{
		    if(LogDialog.this._chooser == null)
		    {
			LogDialog.this._chooser = new JFileChooser();
		    }

		    final int response =
			LogDialog.this._chooser.showSaveDialog(LogDialog.this);
		    if(JFileChooser.APPROVE_OPTION == response)
		    {
			final File destination =
			    LogDialog.this._chooser.getSelectedFile();
			BufferedWriter writer = null;
			// One calendar and one formatter serve every record in this save; each record's
			// millisecond timestamp is loaded into the calendar before it is formatted.
			final Calendar calendar = Calendar.getInstance();
			final DateFormat formatter =
			    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			try
			{
			    // FileWriter replaces any existing content of the chosen file.
			    writer =
				new BufferedWriter(new FileWriter(destination));
			    for(int i = 0;
				 i < LogDialog.this._logListModel.getSize(); ++i)
			    {
				final LogRecord record =
				    ((LogRecord)LogDialog.this.
				     _logListModel.getElementAt(i));
				calendar.setTimeInMillis(record.getMillis());
				final String date =
				    formatter.format(calendar.getTime());
				final String sourceClass =
				    record.getSourceClassName();
				final String sourceMethod =
				    record.getSourceMethodName();
				// Each record becomes a header line of time plus source, e.g. a record from class
				// Foo, method bar gives "<date> Foo::bar", followed by a "LEVEL: message" line.
				final String dateString =
				    date + " " + sourceClass + "::" + sourceMethod;
				writer.write(dateString);
				writer.newLine();

				final String level =
				    record.getLevel().toString();
				final String message =
				    record.getMessage();
				final String line = level + ": " + message;
				writer.write(line);
				writer.newLine();
				// The separator goes only between records: with three records, "--" follows the
				// first and the second but not the third.
				if(i < (LogDialog.this._logListModel.
					 getSize() - 1))
				{
				    writer.write("--");
				    writer.newLine();
				}
			    }
			}
			catch(final IOException e)
			{
			    _LOG.warning("Error saving log: " + e);
			    JOptionPane.showMessageDialog
				(LogDialog.this,
				 "There was an error saving the log.  " +
				 "Check the log for more details.", "Error",
				 JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
			    try
			    {
				// The broad catch also absorbs the failure when writer is still null because the
				// file could not be opened.
				writer.close();
			    }
			    catch(final Exception e)
			    {
			    }
			}
		    }
		}
	    });
	buttonBox.add(saveButton);

	add(buttonPanel, BorderLayout.SOUTH);
	setSize(400, 200);
	setLocationRelativeTo(this);
	setTitle("Message Log");
    }
}
