package landelia.util;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Class that provides GUI-related utility methods.
 * 
 */
public class GuiUtils {

    private static final Logger _LOG =
            Logger.getLogger("landelia.util.GuiUtils");

    /**
     * Adjusts the maximum and minimum heights of the given component to match the preferred ("natural") height.
     * Useful when you don't want your UI stretched vertically.
     *
     * @param c the Swing component to fix the height of
     */
    public static void fixHeight(JComponent c) {
        // get preferred, minimum, and maximum sizes
        // we're particularly concerned with preferred height
        Dimension p = c.getPreferredSize();
        // Dimension accessors return int, so the casts from getWidth/getHeight lose nothing.
        Dimension mx = c.getMaximumSize();
        Dimension mn = c.getMinimumSize();
        // set minimum size to be the preferred height
        // and the minimum width
        mn = new Dimension((int)mn.getWidth(), (int)p.getHeight());
        // Only the height is pinned. The minimum width keeps its current value.
        c.setMinimumSize(mn);
        // set maximum size to be the preferred height
        // and the maximum width
        mx = new Dimension((int)mx.getWidth(), (int)p.getHeight());
        c.setMaximumSize(mx);
    }

    /**
     * "Fixes" the minimum and maximum sizes of the given <tt>JComponent</tt>
     * to be its preferred size.
     * 
     * @param c the component to fix the size for
     */
    public static void fixSize(JComponent c) {
        c.setMinimumSize(c.getPreferredSize());
        c.setMaximumSize(c.getPreferredSize());
    }
    
    /**
     * "Makes the component as large as it will go" in the
     * horizontal direction by setting the preferred width
     * to be the component maximum width.
     * 
     * @param c the component to resize horizontally
     */
    public static void expandWidth(JComponent c) {
        Dimension p = c.getPreferredSize();
        Dimension mx = c.getMaximumSize();
        // The getter returns a copy for standard Swing components, so the change must be written
        // back with setPreferredSize.
        p.width = mx.width;
        c.setPreferredSize(p);
    }
    
    /**
     * "Makes the component as large as it will go" in the
     * vertical direction by setting the preferred height
     * to be the component maximum height.
     * 
     * @param c the component to resize vertically
     */
    public static void expandHeight(JComponent c) {
        Dimension p = c.getPreferredSize();
        Dimension mx = c.getMaximumSize();
        p.height = mx.height;
        c.setPreferredSize(p);
    }
    
    /**
     * Causes the two given components to have the
     * same minimum, preferred, and maximum height.
     * 
     * @param a the first component to resize
     * @param b the second component to resize
     */
    public static void matchHeight(JComponent a, JComponent b) {
        Dimension da = a.getMinimumSize();
        Dimension db = b.getMinimumSize();
        // Both heights take the larger of the two values at each of the three levels. For example,
        // minimum heights 20 and 30 both become 30.
        da.height = Math.max(da.height, db.height);
        db.height = da.height;
        a.setMinimumSize(da);
        b.setMinimumSize(db);
        da = a.getPreferredSize();
        db = b.getPreferredSize();
        da.height = Math.max(da.height, db.height);
        db.height = da.height;
        a.setPreferredSize(da);
        b.setPreferredSize(db);
        da = a.getMaximumSize();
        db = b.getMaximumSize();
        da.height = Math.max(da.height, db.height);
        db.height = da.height;
        a.setMaximumSize(da);
        b.setMaximumSize(db);
    }
    
    /**
     * Causes the two given components to have the
     * same minimum, preferred, and maximum width.
     * 
     * @param a the first component to resize
     * @param b the second component to resize
     */
    public static void matchWidth(JComponent a, JComponent b) {
        Dimension da = a.getMinimumSize();
        Dimension db = b.getMinimumSize();
        da.width = Math.max(da.width, db.width);
        db.width = da.width;
        a.setMinimumSize(da);
        b.setMinimumSize(db);
        da = a.getPreferredSize();
        db = b.getPreferredSize();
        da.width = Math.max(da.width, db.width);
        db.width = da.width;
        a.setPreferredSize(da);
        b.setPreferredSize(db);
        da = a.getMaximumSize();
        db = b.getMaximumSize();
        da.width = Math.max(da.width, db.width);
        db.width = da.width;
        a.setMaximumSize(da);
        b.setMaximumSize(db);
        
    }
    
    /**
     * <p>Sets the minimum, preferred, and maximum widths of the specified
     * <tt>Component</tt> instances to the maximum minimum,
     * maximum preferred, and maximum maximum widths of all of the given
     * <tt>Component</tt> instances in <tt>comps</tt>,
     * respectively.
     * 
     * @param comps a list of <tt>Component</tt> instances
     *  that should be resized to all be the same width. Must be non-<tt>null</tt>
     * @throws NullPointerException if <tt>comps</tt> is <tt>null</tt>
     */
    public static void matchWidth(List<? extends Component> comps) {
        Dimension[] mins = new Dimension[comps.size()];
        Dimension[] mids = new Dimension[comps.size()];
        Dimension[] maxs = new Dimension[comps.size()];
        // Starting at 0 means an empty list changes nothing, and negative widths are raised to 0.
        int minWidth = 0, midWidth = 0, maxWidth = 0;
        for (int i = 0; i < comps.size(); i++) {
            mins[i] = comps.get(i).getMinimumSize();
            mids[i] = comps.get(i).getPreferredSize();
            maxs[i] = comps.get(i).getMaximumSize();
            minWidth = Math.max(minWidth, mins[i].width);
            midWidth = Math.max(midWidth, mids[i].width);
            maxWidth = Math.max(maxWidth, maxs[i].width);
        }
        // The second pass writes values only after every maximum is known, because writing during
        // the first pass would let earlier components miss later, larger widths.
        for (int i = 0; i < comps.size(); i++) {
            mins[i].width = minWidth;
            mids[i].width = midWidth;
            maxs[i].width = maxWidth;
            comps.get(i).setMinimumSize(mins[i]);
            comps.get(i).setPreferredSize(mids[i]);
            comps.get(i).setMaximumSize(maxs[i]);
        }
    }

    /**
     * Causes the two given components to have the
     * same minimum, preferred, and maximum size.
     * 
     * @param a the first component to resize
     * @param b the second component to resize
     */
    public static void matchSize(JComponent a, JComponent b) {
        Dimension da = a.getMinimumSize();
        Dimension db = b.getMinimumSize();
        da.width = Math.max(da.width, db.width);
        db.width = da.width;
        da.height = Math.max(da.height, db.height);
        db.height = da.height;
        a.setMinimumSize(da);
        b.setMinimumSize(db);
        da = a.getPreferredSize();
        db = b.getPreferredSize();
        da.width = Math.max(da.width, db.width);
        db.width = da.width;
        da.height = Math.max(da.height, db.height);
        db.height = da.height;
        a.setPreferredSize(da);
        b.setPreferredSize(db);
        da = a.getMaximumSize();
        db = b.getMaximumSize();
        da.width = Math.max(da.width, db.width);
        db.width = da.width;
        da.height = Math.max(da.height, db.height);
        db.height = da.height;
        a.setMaximumSize(da);
        b.setMaximumSize(db);
    }
    
    /**
     * Sets the maximum height of a component to its preferred value.
     *
     * @param c the <tt>JComponent</tt> whose maximum height is to be fixed
     */
    public static void fixMaxHeight(JComponent c) {
        Dimension pref = c.getPreferredSize();
        // Despite the name, the width is opened to Short.MAX_VALUE and the height is capped at the
        // preferred height.
        pref.width = Short.MAX_VALUE;
        c.setMaximumSize(pref);
    }

    /**
     * Sets the maximum width of a component to its preferred value.
     *
     * @param c the <tt>JComponent</tt> whose maximum width is to be fixed
     */
    public static void fixMaxWidth(JComponent c) {
        Dimension pref = c.getPreferredSize();
        // Despite the name, the height is opened to Short.MAX_VALUE and the width is capped at the
        // preferred width.
        pref.height = Short.MAX_VALUE;
        c.setMaximumSize(pref);
    }

    /**
     * Sets the maximum size of a component to its preferred value.
     *
     * @param c the <tt>JComponent</tt> whose maximum size is to be fixed
     */
    public static void fixMaxSize(JComponent c) {
        c.setMaximumSize(c.getPreferredSize());
    }

    /**
     * Given the path of an icon resource, loads and returns
     * the associated <tt>ImageIcon</tt>.
     *
     * @param resourceName the name of the resource icon to load
     *
     * @return the loaded <tt>ImageIcon</tt>, or <tt>null</tt> if the resource was not found
     */
    public static ImageIcon loadImageIcon(String resourceName) {
        URL url = SysUtils.getResource(resourceName);
        if (url == null) {
            _LOG.warning("Null icon resource");
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * Sets the minimum size of <var>frame</var> to be the specified <tt>dim</tt>.
     * 
     * @param frame the frame to set the minimum size of
     * @param dim the dimension of the minimum size
     */
    public static void fixMinimumFrameSize(JFrame frame, Dimension dim) {
        frame.addComponentListener(
                new ComponentAdapter() {
                    // Give the listener the minimum size.

                    private Dimension _size = (Dimension) dim.clone();
                    private JFrame _frame = frame;

                    public void componentResized(ComponentEvent ce) {
                        Dimension size = _frame.getSize();
                        Dimension newSize = (Dimension) size.clone();
                        // Each axis is clamped separately. For example, a minimum of 400x300 and a
                        // resize to 350x500 gives 400x500.
                        if (newSize.width < _size.width) {
                            newSize.width = _size.width;
                        }
                        if (newSize.height < _size.height) {
                            newSize.height = _size.height;
                        }
                        // Resizing only when something changed keeps setSize from firing another
                        // resize event in a loop.
                        if (!newSize.equals(size)) {
                            _frame.setSize(newSize);
                            _frame.repaint();
                        }
                    }
                });
    }

    /**
     * Displays a modal dialog which prompts the user for
     * a password.
     * 
     * @param component the component to set as the dialog parent
     * @return the password entered, or <tt>null</tt> if the
     * operation was cancelled
     */
    public static char[] showPasswordDialog(Component component) {
        // The width of 20 is in columns, not pixels.
        final JPasswordField jpf = new JPasswordField(20);
        JOptionPane pane =
                new JOptionPane(jpf, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        final JDialog dlg = pane.createDialog(component, "Enter password or PIN");
        dlg.setName("dialog.password");
        dlg.addComponentListener(
                new ComponentAdapter() {

                    public void componentShown(ComponentEvent ce) {
                        // Focus can be requested only once the dialog is shown, so the request is
                        // made in componentShown rather than before setVisible.
                        jpf.requestFocusInWindow();
                    }
                });
        dlg.setLocationRelativeTo(component);
        // The dialog is modal, so this call returns only after the dialog closes.
        dlg.setVisible(true);
        Object ret = pane.getValue();
        if (ret instanceof Integer) {
            // Cancel, or closing the window, leaves some other value, and that returns null.
            if (JOptionPane.OK_OPTION == ((Integer) ret).intValue()) {
                return jpf.getPassword();
            }
        }
        return null;
    }

    /**
     * Returns the system <tt>EventQueue</tt>.
     * This method will run from inside of an <tt>AccessController.doPrivileged()</tt>
     * block, thus ensuring security permissions to privileged resources will be
     * available at runtime, if they are present in the system.
     *
     * @return a non-<tt>null</tt> <tt>EventQueue</tt> object.
     */
    public static EventQueue getSystemEventQueue() {
        // The privileged block matters only when a security manager is installed and the caller
        // lacks permission to access the event queue.
        return AccessController.doPrivileged(
                new PrivilegedAction<EventQueue>() {

                    public EventQueue run() {
                        return Toolkit.getDefaultToolkit().getSystemEventQueue();
                    }
                });
    }

    /**
     * <p>Blocks until the given <var>flag</var> becomes <tt>false</tt>. If called
     * on the event dispatch thread, events are pumped and dispatched meanwhile;
     * otherwise the current thread waits on <var>flag</var>.</p>
     * 
     * @param flag the flag to watch; when <tt>flag</tt> becomes <tt>false</tt>,
     *   this method will no longer block
     * 
     * @throws IllegalMonitorStateException when called off the event dispatch
     *   thread, the caller must hold the monitor of the given <var>flag</var>.
     */
    public static void block(final AtomicBoolean flag) {
        if (SwingUtilities.isEventDispatchThread()) {
            _LOG.fine("Entering EDT block...");
            
            // Events are pulled and dispatched by hand so the UI stays responsive while the
            // caller's stack waits.
            final EventQueue queue = getSystemEventQueue();
            // Periodically posts an empty event so that getNextEvent()
            // returns and the flag is checked again.
            TimerTask tt = new TimerTask() {
            
                // Without this empty event every 500 ms, getNextEvent could wait forever after the
                // flag turns false while no other events arrive.
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                    
                        public void run() {
                        }
                    });
                }
            };
            
            // The Timer uses a non-daemon thread. It is cancelled in the finally block so that it
            // does not keep the JVM alive.
            Timer timer = new Timer();
            timer.schedule(tt, 500, 500);
            try {
                while (flag.get()) {
                    AWTEvent e = queue.getNextEvent();
                    // ActiveEvent instances, such as invokeLater runnables, dispatch themselves
                    // and have no component source.
                    if (e instanceof ActiveEvent) {
                        ((ActiveEvent) e).dispatch();
                    }
                    else {
                        Object src = e.getSource();
                        if (src instanceof Component) {
                            Component c = (Component) src;
                            c.dispatchEvent(e);
                        }
                        else if (src instanceof MenuComponent) {
                            MenuComponent c = (MenuComponent) src;
                            c.dispatchEvent(e);
                        }
                        else {
                            _LOG.warning("Unable to dispatch " + e);
                        }
                    }
                }
            }
            catch (InterruptedException ie) {
                // Disregard
                _LOG.info("InterruptedException caught");
            }
            finally {
                // Runs even on an interrupt or a dispatch exception. Otherwise the timer thread
                // would leak.
                timer.cancel();
            }
        }
        else {
            try {
                _LOG.info("Entering non-EDT block...");
                while (flag.get()) {
                    // wait() requires that the caller hold flag's monitor, and the code that
                    // clears the flag must call notify on flag. Without the notify, this waits
                    // until an interrupt arrives.
                    flag.wait();
                }
            }
            catch (InterruptedException e) {
                // Disregard
                _LOG.info("InterruptedException caught");
            }
        }
    }
}
