/*
 * A non-modal dialog that shows a file's name, size, modification time and MD5 and SHA-256
 * checksums, plus title, author, subject, keywords and comments rows when the file yields WzdMeta.
 * The constructor first hashes the whole file, then reads the metadata through a WzdInputStream,
 * and hands both to createMessage. createMessage lays the rows out in a GridBagLayout panel, which
 * becomes the message of the JOptionPane used as the content pane. Each Copy button carries its
 * checksum as its action command, and actionPerformed places that text on the clipboard.
 */
package landelia.ui;

import landelia.bean.Checksum;
import landelia.io.WzdInputStream;
import landelia.io.WzdMeta;
import landelia.util.StringUtils;
import landelia.util.desktop.ClipboardUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 *  Information about File List Item Dialog 
 *
 */
public class FileInfoDialog extends JDialog implements ActionListener, ClipboardOwner
{
  private static final Logger LOG = Logger.getLogger("landelia.ui.FileInfoDialog");
  
  public FileInfoDialog(Frame frame, final File file, final Point dialogLocation) throws IOException
  {
    // The second argument, false, makes the dialog non-modal, so the owner frame stays usable
    // while the dialog is open.
    super(frame, false);
    // A null file fails here with an explicit NullPointerException, before any title is set or any
    // hashing starts.
    if (null == file)
      throw new NullPointerException();
    setTitle(file.getName());
    
    Object message;
    // Hashing opens its own stream over the whole file, separate from the metadata read below, and
    // never throws; on failure it returns an empty Checksum.
    final Checksum checksum = getChecksums(file);
    
    FileInputStream fileIn = null;
    WzdMeta meta = null;
    // Any exception while opening the file or reading its metadata falls back to a message without
    // metadata rows, so a file whose metadata can't be read still gets a dialog.
    try
    {
      fileIn = new FileInputStream(file);
      final WzdInputStream wzdIn = new WzdInputStream(fileIn);
      meta = wzdIn.metadata();
      message = createMessage(file, meta, checksum);
    }
    catch (Exception ex)
    {
      message = createMessage(file, null, checksum);
    }
    finally
    {
      // Close failures are ignored, since the message has already been built by this point.
      try
      {
        if (null != fileIn)
          fileIn.close();
      }
      catch (IOException ex){}
    }
    
    // The option type -1 is JOptionPane.DEFAULT_OPTION, so the pane supplies its own button; the
    // whole pane becomes the dialog's content.
    final JOptionPane mainPanel = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, -1);
    
    this.setContentPane(mainPanel);
    
    mainPanel.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        // Pressing the pane's button sets VALUE_PROPERTY, and the listener then hides the dialog;
        // it is only made invisible, not disposed.
        if (isVisible() && (event.getSource() == mainPanel) && (event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)))
          setVisible(false);
      } 
    });
    
    // pack sizes the dialog to the panel's preferred size; the dialog is then fixed in size and
    // placed at the caller's point.
    mainPanel.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
    pack();
    
    setResizable(false);
    setLocation(dialogLocation);
  }
  
  /**
   * Reads the file once and feeds each chunk to both digests. Returns empty checksums when a digest
   * is unavailable or the file can't be read.
   */
  private Checksum getChecksums(final File file)
  {
    try
    {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      //update MD5 parent stream, continually digesting data from file
      BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file));
      // Reads in 1 KB chunks; for example, a 2500-byte file reads 1024, 1024 and 452 bytes, and
      // then -1 ends the loop.
      byte[] b = new byte[ 1024 ];
      int tot;
      do
      {
        tot = fileIn.read(b);
        // Only the bytes read in this pass are copied and fed to each digest, so a short last
        // chunk adds no stale bytes left over in the buffer.
        if(tot > 0)
        {
          md5.update(Arrays.copyOf(b,tot));
          sha256.update(Arrays.copyOf(b,tot));
        }
      }while(tot != -1);
      
      fileIn.close();
      //once all data is digested, md5 hash is complete
      final byte[] md5Checksum = md5.digest();
      final byte[] shaChecksum = sha256.digest();
      // Both digests are turned into hex text for the value labels and the copy buttons.
      return new Checksum(StringUtils.toHexString(md5Checksum),StringUtils.toHexString(shaChecksum));
    }
    catch (NoSuchAlgorithmException ex)
    {
      // Each failure is logged and falls through to the empty Checksum returned below.
      LOG.warning("Unable to create an MD5 Message Digest for the files checksum.");
    }
    catch (FileNotFoundException ex){
      LOG.warning("Unable to open file to create a MD5 Checksum.");
    }
    catch (IOException ex)
    {
      LOG.warning("Unable to read bytes to create a MD5 Checksum.");
    }
    return new Checksum();
  }
  
  /**
   * Builds a three-column grid of a bold key, a value and, on the checksum rows, a Copy button.
   * One GridBagConstraints object is reused for every cell; setConstraints stores a copy, so
   * changing it afterwards doesn't affect cells already placed.
   */
  private Object createMessage(final File file, final WzdMeta meta, final Checksum checksum)
  {
    final GridBagLayout layout = new GridBagLayout();
    final JPanel panel = new JPanel(layout);
    final GridBagConstraints cons = new GridBagConstraints();
    //name constraint row 1
    {
      // Rows 0 to 4 are always present; any metadata rows start at row 6, after a divider in row
      // 5.
      cons.gridx = 0;
      cons.gridy = 0;
      cons.anchor = GridBagConstraints.EAST;
      // Keys anchor EAST and values anchor WEST, so the two columns meet at the gap between them.
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel nameKey = new JLabel("<html><b>Name</b></html>");
      layout.setConstraints(nameKey, cons);
      panel.add(nameKey);
      
      cons.gridx = 1;
      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(10, 10, 0, 10);
      final JLabel nameValue = new JLabel(file.getName());
      layout.setConstraints(nameValue, cons);
      panel.add(nameValue);
    }
    //size constraint row2
    {
      cons.gridx = 0;
      cons.gridy = 1;
      cons.anchor = GridBagConstraints.EAST;
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel sizeKey = new JLabel("<html><b>Size</b></html>");
      layout.setConstraints(sizeKey, cons);
      panel.add(sizeKey);
      
      cons.gridx = 1;
      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(10, 10, 0, 10);
      final JLabel sizeValue = new JLabel(StringUtils.getBinarySizeString(file.length()));
      layout.setConstraints(sizeValue, cons);
      panel.add(sizeValue);
    }
    
    //created date constraint  row3
    {
      cons.gridx = 0;
      cons.gridy = 2;
      cons.anchor = GridBagConstraints.EAST;
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel createdKey = new JLabel("<html><b>Created</b></html>");
      layout.setConstraints(createdKey, cons);
      panel.add(createdKey);
      
      cons.gridx = 1;
      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(10, 10, 0, 10);
      // The row labelled Created shows the file's last-modified time in DateFormat's default short
      // date-time style; the FieldPosition only reports where a field lies in the output and
      // doesn't change the text.
      final long time = file.lastModified();
      final DateFormat fmt = DateFormat.getInstance();
      final StringBuffer sb = new StringBuffer();
      fmt.format(Long.valueOf(time),sb,new FieldPosition(DateFormat.LONG));
      final JLabel createdValue = new JLabel(sb.toString());
      layout.setConstraints(createdValue, cons);
      panel.add(createdValue);
      
    }
    
    //md5 constraint row4
    {
      cons.gridx = 0;
      cons.gridy = 3;
      cons.anchor = GridBagConstraints.EAST;
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel md5Key = new JLabel("<html><b>MD5 Checksum</b></html>");
      layout.setConstraints(md5Key, cons);
      panel.add(md5Key);

      cons.gridx = 1;
      cons.anchor = GridBagConstraints.WEST;
      // There is no right inset here because the Copy button in column 2 follows this cell; the
      // button's cell holds the right-hand 10 pixels.
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel md5Value = new JLabel(checksum.getMd5Checksum());
      layout.setConstraints(md5Value, cons);
      panel.add(md5Value);
      
      cons.gridx = 2;
      cons.anchor = GridBagConstraints.CENTER;
      cons.insets = new Insets(10, 10, 0, 10);
      final JButton md5CopyButton = new JButton("Copy");
      md5CopyButton.addActionListener(this);
      // The checksum text itself is the action command, so the single shared actionPerformed knows
      // what to copy without tracking which button was pressed.
      md5CopyButton.setActionCommand(checksum.getMd5Checksum());
      layout.setConstraints(md5CopyButton, cons);
      panel.add(md5CopyButton);
      
    }
    
    //sha256  row 5
    {
      cons.gridx = 0;
      cons.gridy = 4;
      cons.anchor = GridBagConstraints.EAST;
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel shaKey = new JLabel("<html><b>SHA-256 Checksum</b></html>");
      layout.setConstraints(shaKey, cons);
      panel.add(shaKey);
      
      cons.gridx = 1;
      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(10, 10, 0, 0);
      final JLabel shaValue = new JLabel(checksum.getShaChecksum());
      layout.setConstraints(shaValue, cons);
      panel.add(shaValue);
      
      cons.gridx = 2;
      cons.anchor = GridBagConstraints.CENTER;
      cons.insets = new Insets(10, 10, 0, 10);
      final JButton shaCopyButton = new JButton("Copy");
      shaCopyButton.addActionListener(this);
      shaCopyButton.setActionCommand(checksum.getShaChecksum());
      layout.setConstraints(shaCopyButton, cons);
      panel.add(shaCopyButton);
      
    }
    // The divider and the metadata rows appear only when metadata was read and holds at least one
    // entry.
    if(meta != null && meta.length() > 0)
    {
      //divider row6
      {
        cons.gridx = 0;
        cons.gridy = 5;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the divider spans every column to
        // the end of its row.
        cons.gridwidth=0;
        cons.insets = new Insets(10, 0, 0, 0);
        final JSeparator divider = new JSeparator(JSeparator.HORIZONTAL);
        divider.setPreferredSize(new Dimension(400,2));
        layout.setConstraints(divider, cons);
        panel.add(divider);
      }
      // row counts up only for keys that are present, so absent entries leave no empty rows.
      int row = 6;
      String str = null;
      // This reset is needed because the shared constraints still carry the divider's REMAINDER
      // width; without it, each key label would fill its whole row.
      cons.gridwidth = 1;
      // Each key byte from 1 to 5 fills the row with the label shown below it; a null lookup skips
      // that row.
      if(null !=(str = meta.get((byte) 1)))
      {
        cons.gridx = 0;
        cons.gridy = row++;
        cons.anchor = GridBagConstraints.EAST;
        cons.insets = new Insets(10, 10, 0, 0);
        final JLabel nameKey = new JLabel("<html><b>Title</b></html>");
        layout.setConstraints(nameKey, cons);
        panel.add(nameKey);
        
        cons.gridx = 1;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets(10, 10, 0, 10);
        final JLabel nameValue = new JLabel(str);
        layout.setConstraints(nameValue, cons);
        panel.add(nameValue);
      }
      if(null !=(str =meta.get((byte) 2)))
      {
        cons.gridx = 0;
        cons.gridy = row++;
        cons.anchor = GridBagConstraints.EAST;
        cons.insets = new Insets(10, 10, 0, 0);
        final JLabel nameKey = new JLabel("<html><b>Author</b></html>");
        layout.setConstraints(nameKey, cons);
        panel.add(nameKey);
        
        cons.gridx = 1;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets(10, 10, 0, 10);
        final JLabel nameValue = new JLabel(str);
        layout.setConstraints(nameValue, cons);
        panel.add(nameValue);
      }
      if(null !=(str = meta.get((byte) 3)))
      {
        cons.gridx = 0;
        cons.gridy = row++;
        cons.anchor = GridBagConstraints.EAST;
        cons.insets = new Insets(10, 10, 0, 0);
        final JLabel nameKey = new JLabel("<html><b>Subject</b></html>");
        layout.setConstraints(nameKey, cons);
        panel.add(nameKey);
        
        cons.gridx = 1;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets(10, 10, 0, 10);
        final JLabel nameValue = new JLabel(str);
        layout.setConstraints(nameValue, cons);
        panel.add(nameValue);
      }
      if(null !=(str = meta.get((byte) 4)))
      {
        cons.gridx = 0;
        cons.gridy = row++;
        cons.anchor = GridBagConstraints.EAST;
        cons.insets = new Insets(10, 10, 0, 0);
        final JLabel nameKey = new JLabel("<html><b>Keywords</b></html>");
        layout.setConstraints(nameKey, cons);
        panel.add(nameKey);
        
        cons.gridx = 1;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets(10, 10, 0, 10);
        final JLabel nameValue = new JLabel(str);
        layout.setConstraints(nameValue, cons);
        panel.add(nameValue);
      }
      if(null !=(str = meta.get((byte) 5)))
      {
        cons.gridx = 0;
        cons.gridy = row++;
        cons.anchor = GridBagConstraints.EAST;
        cons.insets = new Insets(10, 10, 0, 0);
        final JLabel nameKey = new JLabel("<html><b>Comments</b></html>");
        layout.setConstraints(nameKey, cons);
        panel.add(nameKey);
        
        cons.gridx = 1;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets(10, 10, 0, 10);
        final JLabel nameValue = new JLabel(str);
        layout.setConstraints(nameValue, cons);
        panel.add(nameValue);
      }
    }
    
    return panel;
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The command is the hex checksum that createMessage set on the pressed button.
    final String checksum = e.getActionCommand();
    // This dialog is passed as the clipboard owner; lostOwnership does nothing when other contents
    // replace it.
    ClipboardUtil.getClipboard().setContents(new StringSelection(checksum),this);
  }
  
  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents){}
}
