/*
 * Shows the smart card library configuration held by SmartCard as a read-only table, one row per
 * library. The model keeps no rows of its own: each call fetches the current SmartCardLibraries
 * from SmartCard.getSmartCard(), so reads reflect the shared state at call time. JTable only
 * redraws after fireTableDataChanged, which SCConfigDialog calls after add and remove. Column
 * count and headings come from SmartCardLibrary. A GeneralSecurityException is logged and becomes
 * an empty answer (0, null or no change).
 */
package landelia.ui.smartcard.config;

import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;
import landelia.util.SmartCard;

import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * <P>
 * This class provides a TableModel implementation that reads and writes
 * the smart card library configuration held by the SmartCard class, one
 * library per row.
 * </P>
 */
public class SCConfigTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = -5901674584565664802L;
    private static final Logger LOG = Logger.getLogger(SCConfigTableModel.class.getCanonicalName());
    
    /**
     * Class Constructor
     */
    public SCConfigTableModel()
    {
        super();
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount()
    {
        try {
            SmartCardLibraries libs = SmartCard.getSmartCard().getSmartCardLibs();
            if (libs == null) {
                return 0;
            }
            
            // The row count is the size of the library list, fetched again on every call.
            return libs.getLibrary().size();
        } catch (GeneralSecurityException e) {
            LOG.warning("Unable to obtain smart card config data from SmartCard class.");
            LOG.warning(e.getMessage());
        }
        
        // Reached only after the exception is logged, so a failed lookup shows an empty table
        // instead of an error.
        return 0;
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount()
    {
        return SmartCardLibrary.getNumFields();
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int colIndex)
    {
        try {
            SmartCardLibraries libs = SmartCard.getSmartCard().getSmartCardLibs();
            // Rows past the end return null rather than throwing; with three libraries, rowIndex 3
            // meets 3 <= 3 and returns null.
            if (libs == null    ||  
                libs.getLibrary() == null   ||
                libs.getLibrary().size() <= rowIndex) {
                return null;
            }
            
            // Obtain the smart card library entry
            SmartCardLibrary lib = libs.getLibrary().get(rowIndex);
            if (lib == null) {
                return null;
            }

            // The column index goes to SmartCardLibrary.getValue, which decides which field each
            // column shows.
            return lib.getValue(colIndex);
        } catch (GeneralSecurityException e) {
            LOG.warning("Unable to obtain smart card config data from SmartCard class.");
            LOG.warning(e.getMessage());
        }
        
        return null;
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // No cell is editable, so user edits in the table never reach setValueAt.
        return false;
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        try {
            SmartCardLibraries libs = SmartCard.getSmartCard().getSmartCardLibs();
            if (libs != null) {
                // Obtain the smart card library entry
                SmartCardLibrary lib = libs.getLibrary().get(rowIndex);
                if (lib == null) {
                    return;
                }

                // The value is cast to String and written into the shared library entry, and no
                // table event is fired here.
                lib.setValue(columnIndex, (String) aValue);
            }
        } catch (GeneralSecurityException e) {
            LOG.warning("Unable to obtain smart card config data from SmartCard class.");
            LOG.warning(e.getMessage());
        }
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */    
    @Override
    public String getColumnName(int column)
    {
        // Headings come from the same SmartCardLibrary class that sets the column count.
        return SmartCardLibrary.getColumnName(column);
    }
}
