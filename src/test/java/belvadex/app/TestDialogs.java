package belvadex.app;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Answers the programs' modal dialogs as a user would: a file chooser takes the next queued
 * answer as its file (and is cancelled when none is queued), a password field takes the next
 * queued answer, and every other dialog gets its first option (OK, Yes); a queued OK is taken by
 * such a dialog, and a queued CLOSE by any dialog, which is then closed with its window's close
 * control. A dialog is answered once it was already showing at the previous look, since
 * JOptionPane resets its value when the shown event arrives.
 */
public class TestDialogs
{
	public static final String OK = "*ok*";
	public static final String CLOSE = "*close*";
	static final ConcurrentLinkedQueue<String> s_answers = new ConcurrentLinkedQueue<String>();
	static Thread s_thread;
	static Set<Window> s_seen = new HashSet<Window>();

	public static synchronized void answer(String... answers)
	{
		for (String a : answers)
			s_answers.add(a);
		if (s_thread != null)
			return;
		s_thread = new Thread(() -> {
			while (true)
			{
				try
				{
					Thread.sleep(200);
					SwingUtilities.invokeAndWait(TestDialogs::answerShowing);
				}
				catch (Exception e)
				{
				}
			}
		});
		s_thread.setDaemon(true);
		s_thread.start();
	}

	static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (find(child, type) != null)
					return find(child, type);
		return null;
	}

	static void answerShowing()
	{
		Set<Window> showing = new HashSet<Window>();
		for (Window w : Window.getWindows())
		{
			if (!(w instanceof JDialog) || !((JDialog) w).isModal() || !w.isShowing())
				continue;
			showing.add(w);
			if (!s_seen.contains(w))
				continue;
			JFileChooser chooser = find(w, JFileChooser.class);
			JOptionPane pane = find(w, JOptionPane.class);
			if (chooser != null)
			{
				String answer = s_answers.poll();
				if (answer == null)
					chooser.cancelSelection();
				else
				{
					chooser.setSelectedFile(new File(answer));
					chooser.approveSelection();
				}
			}
			else if (pane != null)
			{
				JPasswordField password = find(w, JPasswordField.class);
				String next = s_answers.peek();
				String answer = password != null || OK.equals(next) || CLOSE.equals(next) ? s_answers.poll() : null;
				if (CLOSE.equals(answer))
					w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				else
				{
					if (password != null)
						password.setText(answer);
					pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : Integer.valueOf(JOptionPane.YES_OPTION));
				}
			}
		}
		s_seen = showing;
	}
}
