/*
 * Draws a modal overlay that tints a blurred snapshot of the window's layered pane and can fade in
 * and out. setVisible(true) can step _alpha up with synchronous repaints, then hides the layered
 * pane and takes focus, remembering the previous focus owner. setVisible(false) reverses this and
 * hands focus back. paintComponent draws the blurred snapshot first, then fills the clip with _bg
 * at the current _alpha. Because ModalPanel.setVisible(false) calls stopModal(), hiding also wakes
 * any thread blocked in startModal().
 */
package landelia.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * GlassPanel
 * 
 * Draws a blurred copy of the root pane's layered pane behind a translucent
 * background, optionally fading in and out.
 */
public class GlassPanel extends ModalPanel
{
    private Color                   _bg           = null;
    private int                     _red          = 100; // default: dark grey
    private int                     _green        = 100; // default: dark grey
    private int                     _blue         = 100; // default: dark grey
    /**
     * Scales the tint in paintComponent; the fade loops write it between synchronous repaints.
     */
    private volatile float          _alpha        = 1.0f;// in [0.0 .. 1.0]
    private boolean                 _fade         = false;
    private final float             _FADE_INCR    = 0.1f;
    private Component               _recentFocusOwner;
    private BufferedImage           _image;
    private Graphics2D              _imageGraphics;
    private ConvolveOp              _filter; 

    //----------------------------------------------------------------------------
    //								PUBLIC API
    //----------------------------------------------------------------------------
    
    public GlassPanel()
    {
        super();
        setOpaque(false);  // tell JComponent we don't render the background
        Color bg = getBackground();
        // Background colour at alpha 235 of 255, so the tint is about 92% opaque when _alpha is
        // 1.0.
        _bg = new Color ( bg.getRed(),bg.getGreen(),bg.getBlue(),235 );
    }

    /** when enabled, setVisible() fades the glass panel in/out.
     */
    public void setFadeTransition(boolean fade)
    {
        _fade = fade;
    }
    
    @Override
    public void setVisible ( boolean visible )
    {
        boolean currentStatus = isVisible();
        JRootPane root = SwingUtilities.getRootPane( this );
        if (visible)
        {
            // fade-in main UI for focused entry

            if ( _fade )
            {
                // Starts fully transparent; the panel is shown and laid out first so
                // paintImmediately has a size to paint.
                _alpha = 0.0f;
                super.setVisible( true );
                getParent().doLayout();
                validate();
                while ( true )
                {
                    _alpha += _FADE_INCR;
                    // Snaps to 1.0 once within one step of the top, so the last frame is drawn at
                    // exactly 1.0 rather than at a sum carrying float rounding.
                    if ( 1.0f-_alpha <= _FADE_INCR )
                    {
                        _alpha = 1.0f;
                    }
                    paintImmediately(0,0,getWidth(),getHeight());
                    if ( _alpha >= 1.0f ) break;
                }
            }
            else
            {
                super.setVisible( true );
            }
            
            // Runs only on a real change, so showing twice does not replace the saved focus owner
            // with this panel.
            if ( root != null && isVisible() != currentStatus )
            {
                // remember the focus owner and re-connect it on hide
                Component currentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                if ( currentFocusOwner != null &&
                     SwingUtilities.isDescendingFrom( currentFocusOwner, root) )
                {
                    _recentFocusOwner = currentFocusOwner;
                }
                // Hides the window's ordinary components while the overlay is shown; hiding the
                // panel shows them again.
                root.getLayeredPane().setVisible(false); // "fade" out all components
                requestFocusInWindow();  // request focus on ourselves
            }
        }
        else
        {
            if ( _fade )
            {
                // fade-out glasspanel
                while ( true )
                {
                    // Fades from the current _alpha, which setAlpha() may have changed, and snaps
                    // to 0.0 at or below one step so the last frame is clear.
                    _alpha -= _FADE_INCR;
                    if ( _alpha <= _FADE_INCR )
                    {
                        _alpha = 0.0f;
                    }
                    paintImmediately(0,0,getWidth(),getHeight());
                    if ( _alpha <= 0.0f ) break;
                }
                super.setVisible( false );

                if ( root != null && isVisible() != currentStatus )
                {
                    root.getLayeredPane().setVisible(true);  // re-display components
                    // Returns focus to the component saved on show, then clears it so the next
                    // show saves afresh.
                    if (_recentFocusOwner!=null ) _recentFocusOwner.requestFocusInWindow();
                    _recentFocusOwner=null;
                }
            }
            else
            {
                super.setVisible( false );
                if ( root != null && isVisible() != currentStatus )
                {
                    root.getLayeredPane().setVisible(true);  // re-display components
                    if (_recentFocusOwner!=null ) _recentFocusOwner.requestFocusInWindow();
                    _recentFocusOwner=null;
                }
            }
        }
    }
    
    protected void setOpacity ( int i )
    {
        // Uses the fixed grey fields, not the background copied in the constructor; i is the
        // alpha, 0 to 255.
        _bg = new Color ( _red,_green,_blue,i );
    }
    
    public void setAlpha( float a )
    {
        _alpha = a;
    }
    
    public float getAlpha()
    {
        return _alpha;
    }
    
    //----------------------------------------------------------------------------
    //								OVERRIDES
    //----------------------------------------------------------------------------
    
  	/**
  	 * paints the background transparency. 
  	 * - manipulates the alpha channel to implement fade-in/fade-out
  	 */
  	@Override
  	public void paintComponent ( Graphics g )
  	{
        // render "main" UI (i.e. layer0)  in the background.
        JRootPane root = SwingUtilities.getRootPane( this );
        if ( root != null )
        {
            // Reallocates the snapshot only on a size change, disposing the old image's Graphics
            // first.
            if ( _image == null || 
                 _image.getHeight() != getHeight() || 
                 _image.getWidth()  != getWidth() )
            {
                 _image = new BufferedImage( getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
                 if ( _imageGraphics != null ) _imageGraphics.dispose();
                 _imageGraphics = _image.createGraphics();
            }
            
            if ( _filter == null )
            {
                // Weights sum to 1.1, so a flat grey of 100 comes out as 110; ConvolveOp's default
                // edge mode zero-fills, leaving a black one-pixel border.
                float[] kernel =
                    {0.1f, 0.1f, 0.1f, 
                     0.1f, 0.3f, 0.1f, 
                     0.1f, 0.1f, 0.1f};
                final Kernel k = new Kernel(3, 3, kernel);
                _filter = new ConvolveOp ( k );
            }
            // Re-prints the layered pane on every paint, before the composite is set, so the blur
            // is never faded by _alpha.
            root.getLayeredPane().print( _imageGraphics );
            ((Graphics2D)g).drawImage(_image,_filter,0,0);
        }
        
        // draw our own background effects 
  	    Graphics2D g2d = (Graphics2D) g;
        // Tint opacity is _bg's alpha times _alpha: 235 at 0.5 gives about 46%.
        g2d.setComposite ( AlphaComposite.getInstance(AlphaComposite.SRC_OVER,_alpha) );
        g2d.setColor( _bg );
        Rectangle r = g2d.getClipBounds();
        g2d.fillRect(r.x,r.y,r.width,r.height);
        
  	    super.paintComponent ( g2d );
  	}
}
