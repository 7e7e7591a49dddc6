package belvadex.app.commongui;

import javax.swing.SwingWorker;

/**
 *	Java 6 SwingWorker under the name the Java 5 backport used
 */
public abstract class SwingWorker6<T, V> extends SwingWorker<T, V>
{
}
