/*
 * Extends PropertyChangeSupport so that listeners can be notified on the Swing event dispatch
 * thread. When notifyOnEDT is set and an event is fired from another thread, the event is posted
 * to that thread and fired from there. Otherwise listeners run on the calling thread. The mode is
 * fixed at construction.
 */
package belvadex.app.commongui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

public final class SwingPropertyChangeSupport6 extends PropertyChangeSupport
{
	static final long serialVersionUID = 7162625831330845068L;
    private final boolean notifyOnEDT;
    /**
     * Constructor with default notification mode
     */
    public SwingPropertyChangeSupport6( Object sourceBean)
    {
        this( sourceBean, false );
    }
    /**
     * Constructor with custom notification mode
     */
    public SwingPropertyChangeSupport6( Object sourceBean, boolean notifyOnEDT )
    {
        super( sourceBean );
        this.notifyOnEDT = notifyOnEDT;
    }
    public void firePropertyChange( final PropertyChangeEvent evt )
    {
        // A null event is rejected at once, before any re-posting to the event thread.
        if ( evt == null )
        {
            throw new NullPointerException();
        }
        if ( isNotifyOnEDT() && !SwingUtilities.isEventDispatchThread() )
        {
            // The re-posted call runs on the event dispatch thread, so it passes the check and
            // reaches the superclass fire; delivery becomes asynchronous for the caller.
            SwingUtilities.invokeLater( new Runnable(){
                public void run()
                {
                	firePropertyChange( evt );
                }
            } );
        }
        else
        {
            super.firePropertyChange( evt );
        }
    }
    public final boolean isNotifyOnEDT()
    {
        return notifyOnEDT;
    }
}
