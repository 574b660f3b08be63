/*
 * A prompt panel with a path text field, a Browse button that fills the field from the shared
 * application file chooser, and Cancel and Next buttons that set the result code and hide the
 * panel. Next is enabled only while the field holds text, and pressing Enter in the field presses
 * Next. getFile turns the entered text into an absolute path, resolving a relative entry against
 * basePath.
 */
package landelia.ui;

import landelia.util.GuiUtils;
import landelia.util.desktop.DesktopProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilePanel extends OptionPanel
{
  private JTextField fileName = null;
  private String basePath = null;
  /**
   * The selection mode applied to the shared chooser each time Browse is pressed.
   */
  private int dialogMode = JFileChooser.FILES_ONLY;

  public FilePanel(final String prompt, final int mode, final String path)
  {
    this.dialogMode = mode;
   
    if (path != null)
      basePath = path;
    else
      basePath = DesktopProvider.getInstance().getDesktopPath();
  
    /**
     * Next Button
     */
    final JButton next = new GlassButton("Next");
    next.setEnabled(false);
    next.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        // The result codes OK and CANCEL are read by whoever calls showPanel.
        setResult(OK);
        hidePanel();
      }
    });

    /**
     * Cancel button
     */
    final JButton cancel = new GlassButton("Cancel");
    cancel.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        setResult(CANCEL);
        hidePanel();
      }
    });

    /**
     * Option buttons
     */
    LinkedList<JButton> options = new LinkedList<JButton>();
    options.add(cancel);
    options.add(next);

    Box fileNameBox = Box.createVerticalBox();

    JPanel wrapPanel = new JPanel(new BorderLayout(8, 0));
    wrapPanel.setOpaque(false);

    /**
     * File name field
     */
    fileName = new JTextField(20);
    fileName.getDocument().addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent evt)
      {
      }

      public void insertUpdate(DocumentEvent evt)
      {
        next.setEnabled(true);
      }

      public void removeUpdate(DocumentEvent evt)
      {
        // Next is disabled only when a removal empties the field, and any insertion enables it; so
        // setText on a non-empty field, which removes and then inserts, leaves Next enabled.
        if (evt.getDocument().getLength() == 0)
        {
          next.setEnabled(false);
        }
      }
    });

    // Enter in the field submits only while Next is enabled, so an empty field can't be accepted.
    fileName.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        if (next.isEnabled())
          next.doClick();
      }
    });

    wrapPanel.add(fileName, BorderLayout.CENTER);

    /**
     * Chooser button, used to invoke the filechooser dialog
     **/
    JButton chooser = new GlassButton("Browse...");
    chooser.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        JFileChooser fileChooser = ComponentManager.getManager().getGlobalFileChooser();
       
        // The chooser is shared through ComponentManager, so this mode stays set on it for any
        // later user.
        fileChooser.setFileSelectionMode(dialogMode);
        if (JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog(FilePanel.this))
        {
          try
          {
            // If no file is selected, the NullPointerException is caught below and the field is
            // left unchanged.
            String path = fileChooser.getSelectedFile().getPath();
            
            fileName.setText(path);
            // Filling the field enables Next through the document listener, and focus then moves
            // to Next.
            next.requestFocus();
          }
          catch (NullPointerException npe)
          {
            ;
          }
        }
      }
    });

    wrapPanel.add(chooser, BorderLayout.EAST);

    GuiUtils.fixMaxHeight(wrapPanel);
    fileNameBox.add(wrapPanel);
    
    // Cancel is added before Next, which fixes their order in the option list handed to
    // initialize.
    initialize(fileNameBox, prompt, options, null);
  }
  
  public FilePanel(final String prompt)
  {
    this(prompt, JFileChooser.FILES_ONLY, DesktopProvider.getInstance().getDesktopPath());
  }

  /**
   * Set the file chooser dialogs mode
   * @param mode
   */
  public void setChooserDialogMode(final int mode)
  {
    dialogMode = mode;
  }
  
  
  public void setBasePath(String path)
  {
    basePath = path;
  }

  /**
   * Set the file name of the dialog
   * @param filename The filename of the dialog
   */
  public void setFilename(String filename)
  {
    fileName.setText(filename);
  }

  /**
   * Display the panel within the application
   * @return Next, cancel, etc
   */
  public int showPanel()
  {
    // Passes the text field to the inherited showPanel; the buttons here set the result to OK or
    // CANCEL.
    return super.showPanel(fileName);
  }

  /**
   * Get the file specified by the user
   * @return File object
   */
  public String getFile()
  {
    // For example, a basePath of "/base" and the text "out.wzd" give "/base/out.wzd"; an absolute
    // entry is returned as typed.
    File file = new File(fileName.getText());
    if (!file.isAbsolute())
    {
      file = new File(basePath, fileName.getText());
    }
    return (file.getAbsolutePath());
  }

  /** Reset the base path and filename (null) values **/
  public void reset()
  {
    // After a reset, basePath is null, and new File(null, name) resolves a relative name against
    // the working directory until setBasePath is called again.
    basePath = null;
    fileName.setText(null);
  }
}
