package landelia.ui;

import landelia.util.GuiUtils;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ModalPanel extends JPanel
{
    private static final Logger _LOG  = Logger.getLogger("landelia.ui.ModalPanel");
    
    /**
     * Blocks until this Panel is no longer visible (see stopModal()).
     *
     * <p>
     * Two strategies are used:
     * <ul>
     * <li> If invoked from the event-dispatch thread (EDT): events are taken from the
     * system event queue and dispatched here until the Panel is hidden; a timer posts
     * empty events every 500 ms so that the loop re-checks visibility.
     * <li> If invoked from a background thread, wait()/notifyAll() are
     * used to block the thread until this Panel's state is !isVisible().
     * </ul>
     *
     */
    protected synchronized void startModal()
    {
        // On the event thread a plain wait() would stop all painting and input, so events are
        // pumped here instead.
        if (SwingUtilities.isEventDispatchThread())
        {
            final EventQueue queue = GuiUtils.getSystemEventQueue();
            // getNextEvent() blocks on an empty queue; empty runnables every 500 ms wake it so
            // visibility is checked again.
            TimerTask jostleEventQueue = new TimerTask()
            {
                public void run()
                {
                    EventQueue.invokeLater( new Runnable()
                    {
                        public void run(){}
                    } );
                }
            };
            Timer timer = new Timer();
            timer.schedule(jostleEventQueue,500,500); // delay and interval

            try
            {
                while ( this.isVisible() )
                {
                    try
                    {
                        AWTEvent ev = queue.getNextEvent();
                        Object src = ev.getSource();
                        // Events posted with invokeLater are ActiveEvents and run themselves;
                        // other events go to their source component.
                        if ( ev instanceof ActiveEvent )
                        {
                            ((ActiveEvent)ev).dispatch();
                        }
                        else if ( src instanceof Component )
                        {
                            ((Component)src).dispatchEvent(ev);
                        }
                        else if ( src instanceof MenuComponent )
                        {
                            ((MenuComponent)src).dispatchEvent(ev);
                        }
                        else
                        {
                            _LOG.warning("Unable to dispatch " + ev);
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        _LOG.info("InterruptedException caught");
                        return;
                    }
                }
            }
            finally
            {
                // Cancelled on every way out, including interruption, so the timer thread does not
                // outlive the loop.
                timer.cancel();
            }
        }
        else
        {
            try
            {
                while ( this.isVisible() ) wait();
            }
            catch(InterruptedException ie)
            {
                _LOG.info("InterruptedException caught");
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    protected synchronized void stopModal()
    {
        // Wakes every waiting background thread; they then check isVisible() themselves.
        notifyAll();
    }
  
    @Override
    public void setVisible( boolean status )
    {
        super.setVisible(status);
        // Hiding always wakes waiters, whatever hid the panel.
        if (!status) stopModal();
    }
}
