/*
 * Makes a transparent JButton that can also be clicked from the keyboard with Enter. initialize(),
 * called by every constructor, turns off background painting and adds a key listener that arms on
 * an Enter press and clicks on the matching release.
 */
package landelia.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Non-opaque button that can also be activated with {ENTER}.
 */
public class GlassButton extends JButton
{

    //----------------------------------------------------------------------------
    //								PUBLIC API
    //----------------------------------------------------------------------------
    
    public GlassButton()                            { super(); initialize(); }
    public GlassButton(Action a)                    { super(a); initialize(); }
    public GlassButton(Icon icon)                   { super(icon); initialize(); }
    public GlassButton(String text)                 { super(text); initialize(); }
    public GlassButton(String text, Icon icon)      { super(text,icon); initialize(); }
    protected void initialize()
    {
        setOpaque(false); // don't render background
        
        // emulate key_pressed {space} behaviour of "default" buttons
        this.addKeyListener( new KeyAdapter()
        { 
            // Set only by an Enter press and reset on every key release, so releasing Enter after
            // a press that went to another component does not click.
            boolean _armed = false;
            @Override public void keyPressed( KeyEvent ev )
            {
                if (ev.getKeyCode() == KeyEvent.VK_ENTER ) _armed = true;
            }
            @Override public void keyReleased( KeyEvent ev )
            {
                if (_armed && ev.getKeyCode() == KeyEvent.VK_ENTER ) doClick();
                _armed = false;
            }
        } 
        );
    }
}
