/*
 * Shows a small non-modal window with the banner, a status label and a progress bar, sized to the
 * banner and centred on screen. setup sets the maximum count, and each update shows the count and
 * its percentage.
 */
package belvadex.app.commongui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	JProgressBar m_progressBar = new JProgressBar(0, 1);
	JLabel m_label;
	int m_max;
	
	public ProgressDialog()
	{
		//Title
		super((Frame) null, "Belvadex", false);
		
		m_progressBar.setValue(0);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("North", new JLabel(GUI.getBelvadexBanner()));
		getContentPane().add("South", m_progressBar);
		m_label = new JLabel("");
		getContentPane().add("Center", m_label);
		// The close button is ignored, so the window stays until the code that opened it hides or
		// disposes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// The window is as wide as the banner and 100 pixels taller, leaving room for the label
		// and the bar.
		setSize(GUI.getBelvadexBanner().getIconWidth(), GUI.getBelvadexBanner().getIconHeight() + 100);

		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = getBounds();
		setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);
	}
	
	public void setup(int max)
	{
		m_max = max;
		m_progressBar.setMaximum(max);
	}
		
	public void update(ProgressDialogParam param)
	{
		// update divides by m_max, so setup must be called first with a nonzero maximum. Integer
		// division truncates: with max 40 and count 10 the label reads "<label> 25%", and count 1
		// of 3 gives 33%.
		int percent = param.count*100 / m_max;
		m_label.setText(param.label + " " + percent + "%");
		m_progressBar.setValue(param.count);		
	}
	
}
