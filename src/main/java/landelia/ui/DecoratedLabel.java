/*
 * A JLabel that centers both its icon and its text, so the text sits over the icon; missing text
 * or icon is passed on as null.
 */
package landelia.ui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class DecoratedLabel extends JLabel
{


  public DecoratedLabel(String text, Icon image)
  {
    super(text, image, JLabel.CENTER);

    setVerticalTextPosition(CENTER);
    setHorizontalTextPosition(CENTER);
  }
  
  public DecoratedLabel()
  {
    this(null, null);
  }
  
  public DecoratedLabel(String text)
  {
    this(text,null);
  }

}
