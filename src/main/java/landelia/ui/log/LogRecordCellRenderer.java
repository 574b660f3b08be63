package landelia.ui.log;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Cell renderer for messages in a JList.
 */
public class LogRecordCellRenderer
    extends DefaultListCellRenderer
{
    private Calendar _calendar = Calendar.getInstance();
    private DateFormat _formatter = new SimpleDateFormat("hh:mm:ss");

    /**
     * Renders the cell.
     *
     * @param list The JList containing the cell.
     * @param value The value of the cell.
     * @param index The index of the cell in the JList.
     */
    public Component getListCellRendererComponent(final JList list,
		    final Object value, final int index, final boolean isSelected,
		    final boolean cellHasFocus)
    {
	// The value must be a LogRecord; anything else throws ClassCastException.
	final LogRecord record = (LogRecord)value;
	this._calendar.setTimeInMillis(record.getMillis());
	final String date = this._formatter.format(this._calendar.getTime());
	final String prefix = "[" + record.getSourceClassName() + "." +
				record.getSourceMethodName() + "] ";
	final String text = prefix + record.getMessage();
	setText(date + " " + text);

	Color foreground = Color.BLACK;
	Color background = Color.WHITE;
	// A selected row uses the list's selection colours at every level, so the SEVERE and WARNING
	// colouring shows only on rows that are not selected.
	if(isSelected)
	{
	    background = list.getSelectionBackground();
	    foreground = list.getSelectionForeground();
	}
	else
	{
	    final Level level = record.getLevel();
	    if(level == Level.SEVERE)
	    {
		foreground = Color.RED;
	    }
	    else if(level == Level.WARNING)
	    {
		foreground = new Color(200, 100, 60);
	    }
	    else
	    {
		foreground = list.getForeground();
	    }
	    background = list.getBackground();
	}

	setBackground(background);
	setForeground(foreground);
	return(this);
    }
}
