/*
 * Shows an optional image and note centered over a transparent JPanel through a DecoratedLabel
 * that the panel paints itself in paintComponent rather than holding as a child. Size, bounds and
 * color changes are copied onto the label so it covers the panel. The note is also kept in a
 * field, so it can be hidden and later restored.
 */
package landelia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A Decorated Panel is a JPanel with the capability of display in image and note in the center of the panel.
 *
 */
public class DecoratedPanel extends JPanel
{
  /**
   * Not added to the panel here; paintComponent paints it directly with the panel's Graphics.
   */
  protected DecoratedLabel _decoration = null;

  protected ImageIcon _image = null;
  protected String _note = null;

  public DecoratedPanel()
  {
    // The panel itself is transparent, so the label's opaque white background is what fills the
    // area.
    setOpaque(false);
    
    _decoration = new DecoratedLabel("");
    _decoration.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));    
    _decoration.setBackground(Color.WHITE);
    _decoration.setOpaque(true);
    _decoration.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    _decoration.setHorizontalAlignment(JLabel.CENTER);
  }
  
  public void setImage(final ImageIcon image)
  {
    _image = image;
    _decoration.setIcon(image);
  }
  
  public void setNote(String note)
  {
    if (note != null)
      note.toLowerCase().trim();
      
    _note = note;
    
    _decoration.setText(note);
  }
  
  public DecoratedLabel getNote()
  {
    return _decoration;
  }
  
  /**
   * Hiding clears the label text but keeps _note, so showing it again restores the text; showing
   * when no note is stored leaves the text as it is.
   */
  public void setNoteVisible(final boolean visible)
  {
    if (visible)
    {
      if (_note != null)
        _decoration.setText(_note);
    }
    else
      _decoration.setText(null);
  }
  
  /**
   * Reads the label text, so a panel whose note was set to null also reports the note as hidden.
   */
  public boolean isNoteVisible()
  {
    return _decoration.getText() != null;
  }
  
  public void setDecorationVisible(boolean value)
  {
    _decoration.setVisible(value);
  }
  
  public boolean isDecorationVisible()
  {
    return _decoration.isVisible();
  }
  
  @Override
  public void setSize(int width, int height)
  {
    super.setSize(width,height);
    if (_decoration != null)
      _decoration.setSize(width, height);
  }
  
  @Override
  public void setSize(Dimension size)
  {
    super.setSize(size);
    if (_decoration != null)
      _decoration.setSize(size);
  }
  
  @Override
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    if (_decoration != null)
      _decoration.setBounds(x, y, width, height);
  }
  
  @Override
  public void setBounds(Rectangle bounds)
  {
    super.setBounds(bounds);
    if (_decoration != null)
      _decoration.setBounds(bounds);
  }
  
  @Override
  public void setForeground(Color color)
  {
    // Swing's constructors can call these overrides before _decoration is assigned, so each
    // mirrored setter checks for null first.
    if (_decoration != null)
      _decoration.setForeground(color);
    super.setForeground(color);
  }  
  
  @Override
  public void setBackground(Color color)
  {
    if (_decoration != null)
      _decoration.setBackground(color);
    super.setBackground(color);
  }
  
  @Override
  protected void paintComponent(Graphics graphics)
  {
    super.paintComponent(graphics);
    if (_decoration != null && _decoration.isVisible())
      _decoration.paint(graphics);
  }
}
