/*
 * Provides the static Swing dialogs the application uses: messages, error reports, yes/no
 * confirmation, password entry, file and folder choosers and signing certificate choice. Most
 * dialogs are built as a JOptionPane wrapped in an always-on-top JDialog with no owner. The pane's
 * value is read after the modal dialog closes, and buttons are compared by the i18n objects they
 * were built from. Cancellation is reported by throwing an i18nE with the canceled-by-user
 * message, so callers can treat it as an error. autoSelectCertificate joins these pieces: it picks
 * a key store, asks for a PIN, lets the user pick a certificate and checks revocation.
 */
package belvadex.app.commongui;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.crypto.CertKeyStore;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Filesystem;
import belvadex.lib.utils.Utils;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class GUI
{
	/**
	 * Guards init so the look and feel is set only on the first call in the JVM.
	 */
	static boolean m_init = false;
	
	public static void init() throws Exception
	{
		if (!m_init)
		{
			m_init = true;
			// The white backgrounds are put into UIManager before the look and feel is switched.
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
		    UIManager.put("Panel.background", new Color(255, 255, 255));
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
	}

	public static boolean showReplaceFile(String fileName)
	{
		if (new File(fileName).exists())
		{
			// An existing file is replaced only on an explicit Yes; closing the dialog counts as
			// No.
			if (!confirmDialog(i18n.get("GUI_REPLACEFILE_FILENAME", fileName).translate(), true)) return false;
		}
		return true;
	}
	
	public static ImageIcon getBelvadexBanner()
	{
		URL url = GUI.class.getResource("/resources/izenpelogo.jpg");
		return new ImageIcon(url);
	}

	public static ImageIcon getBelvadexIcon()
	{
		URL url = GUI.class.getResource("/resources/izenpeicon.jpg");
		return new ImageIcon(url);
	}
	
	public static void msgbox(String text, boolean useScrollPanel)
	{
	
		if (useScrollPanel)
		{
			Object okButton = i18n.get("GUI_OKBUTTON");
	
		    // Long text goes into a 20-row by 60-column text area with both scroll bars always
		    // shown.
		    JTextArea jt=new JTextArea(text,20,60);
		    JScrollPane pScroll=new JScrollPane(jt,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		    ArrayList<Object> messageDetails = new ArrayList<Object>();
		    messageDetails.add(pScroll);
		    JOptionPane detailsPane = new JOptionPane(messageDetails.toArray(), JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[]{okButton}, okButton);
	        JDialog detailsDialog = detailsPane.createDialog(null, "Belvadex");
	        detailsPane.selectInitialValue();
	        detailsDialog.setFocusable(true);
	        detailsDialog.setAlwaysOnTop(true);
			detailsDialog.setVisible(true);
			detailsDialog.dispose();
		}
		else
		{
		    final JLabel logoLabel = new JLabel(getBelvadexBanner());
			Object okButton = i18n.get("GUI_OKBUTTON");
			Object[] options = {okButton};
			ArrayList<Object> message = new ArrayList<Object>();
			message.add(logoLabel);
	
			// Without the scroll pane each text line becomes its own label under the banner, so
			// long text is not wrapped or scrolled.
			String lines[] = text.split("\n");
			for (String s : lines) message.add(new JLabel(s));
			final JOptionPane pane = new JOptionPane(message.toArray(),
	                    JOptionPane.PLAIN_MESSAGE,
	                    JOptionPane.YES_NO_OPTION,
	                    null,
	                    options,
	                    options[0]);
			final JDialog dialog = pane.createDialog(null, "Belvadex");
	        pane.selectInitialValue();
	        dialog.setFocusable(true);
	        dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	public static void showException(belvadex.lib.i18nE e)
	{
	    final JLabel logoLabel = new JLabel(getBelvadexBanner());
		Object okButton = i18n.get("GUI_OKBUTTON");
		Object copyDetailsButton = i18n.get("GUI_DETAILSBUTTON");
		Object[] options = {okButton};
		// The Details button is offered only when the exception carries detail text.
		if (e.explainDetail() != null) options = new Object[] {okButton, copyDetailsButton};
		ArrayList<Object> message = new ArrayList<Object>();
		message.add(logoLabel);

		String basic = e.explainBasic();
		String lines[] = basic.split("\n");
		for (String s : lines) message.add(new JLabel(s));
		final JOptionPane pane = new JOptionPane(message.toArray(),
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null,
                options,
                options[0]);
		final JDialog dialog = pane.createDialog(null, "Belvadex");
        pane.selectInitialValue();
        dialog.setFocusable(true);
        dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();
		
		// Show full exception details on request
		if (pane.getValue() != null && pane.getValue().equals(copyDetailsButton))
		{
			msgbox(e.explain(), true);
		}
	}

	public static boolean confirmDialog(String caption, boolean setNOAsDefaultOption)
	{
		Object[] options = {i18n.get("GUI_YES"), i18n.get("GUI_NO")};
		int r = JOptionPane.showOptionDialog(null, caption, "Belvadex",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);

		// Closing the window without a button gives CLOSED_OPTION, which is mapped to No or Yes by
		// setNOAsDefaultOption; any other button but the first returns false.
		if (r == JOptionPane.CLOSED_OPTION && setNOAsDefaultOption)
		{
			return false;
		}
		else
		if (r == JOptionPane.CLOSED_OPTION && !setNOAsDefaultOption)
		{
			return true;
		}
		else
		if (r == 0)
		{
			return true;
		}
		return false;
	}

	public static String askPassword(String caption) throws belvadex.lib.i18nE
	{
		try
		{
			// The backgrounds are set again here, so the dialog is white even when init was not
			// called.
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
		    UIManager.put("Panel.background", new Color(255, 255, 255));
			
		    JLabel logoLabel = new JLabel(getBelvadexBanner());
		    JPasswordField pwd = new JPasswordField();
		    Object okButton = i18n.get("GUI_OKBUTTON");
		    Object cancelButton = i18n.get("GUI_CANCELBUTTON");
		    Object[] options = {okButton, cancelButton};
		    
		    Object[] message = { logoLabel, caption, pwd };
		    JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
		    JDialog dialog = pane.createDialog(null, "Belvadex");
	        pane.selectInitialValue();
	        dialog.setFocusable(true);
	        dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
			dialog.dispose();

		    Object selectedValue = pane.getValue();
		    // Closing the dialog leaves a value that is not okButton, so it is reported as
		    // canceled like the Cancel button.
		    if (selectedValue != okButton) throw new belvadex.lib.i18nE(i18n.get("ERR_CANCELEDBYUSER"));		    
		    return pwd.getText();
		}
		catch (belvadex.lib.i18nE e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is turned into an internal-error i18nE, and the cause is not kept.
			throw new belvadex.lib.i18nE(i18n.get("ERR_INTERNALERROR"));
		}
	}
	
	public static String selectInputFile(String extension) throws belvadex.lib.i18nE
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (extension != null) chooser.setFileFilter(new FileFilterExtension(extension));
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile().getPath();
		}
		else throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
	}
	public static String selectOutputFile(String extension) throws i18nE
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (extension != null) chooser.setFileFilter(new FileFilterExtension(extension));
		int returnVal = chooser.showSaveDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile().getPath();
		}
		else throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
	}
	public static String selectInputFolder() throws i18nE
	{
		JFileChooser chooser = new JFileChooser(); 
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showDialog(null, i18n.get("GUI_SELECTINPUTFOLDER").translate());
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile().getPath();
		}
		else throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
	}
	public static String selectOutputFolder() throws i18nE
	{
		JFileChooser chooser = new JFileChooser(); 
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showDialog(null, i18n.get("GUI_SELECTOUTPUTFOLDER").translate());
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			return chooser.getSelectedFile().getPath();
		}
		else throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
	}
	
	
	//---------------------------------------------------------------------------------------------

	public static CertKey selectSigningCertificate(String caption, List<CertKey> ckList) throws i18nE
	{
		try
		{
			UIManager.put("OptionPane.background", new Color(255, 255, 255));
		    UIManager.put("Panel.background", new Color(255, 255, 255));
			
			JLabel logoLabel = new JLabel(getBelvadexBanner());
		    JComboBox certList = new JComboBox();
	        for (CertKey ck : ckList)
	        {
	        	// Combo entries are added in list order, so the selected index maps straight back
	        	// into ckList.
	        	certList.addItem(ck.getCN() + " [" + ck.getSerialNumber() + "]");
	        }
	        // An empty list makes this throw, and the outer catch turns that into an
	        // internal-error i18nE.
	        certList.setSelectedIndex(0);
	        
		    Object okButton = i18n.get("GUI_OKBUTTON");
		    Object detailsButton = i18n.get("GUI_DETAILSBUTTON");
		    Object cancelButton = i18n.get("GUI_CANCELBUTTON");
		    Object[] options = {okButton, detailsButton, cancelButton};
		    
		    Object[] message = { logoLabel, caption, certList };
		    JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
		    JDialog dialog = pane.createDialog(null, "Belvadex");
		    
		    Object selectedValue = detailsButton;
		    // Details shows the chosen certificate's description and then reopens the same dialog,
		    // until OK, Cancel or close is chosen.
		    while (selectedValue == detailsButton)
		    {
		        pane.selectInitialValue();
				dialog.setFocusable(true);
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
				dialog.dispose();
				
				selectedValue = pane.getValue(); 
				if (selectedValue == detailsButton)
				{
					GUI.msgbox(ckList.get(certList.getSelectedIndex()).describe(true), true);
				}
		    }
		    if (selectedValue != okButton) throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
		    return ckList.get(certList.getSelectedIndex());
		}
		catch (i18nE e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new belvadex.lib.i18nE(i18n.get("ERR_INTERNALERROR"), e);
		}
	}
	
	
	public static CertKey autoSelectCertificate(CertKeyStore cks) throws i18nE
	{
		try
		{
			boolean success = false;
			// PKCS#11 libraries are tried in the order of the semicolon-separated
			// "pkcs11-lib-list" parameter. The user is asked for a PIN for every library that
			// responds, not just the first.
			String libnames[] = Parameter.get("pkcs11-lib-list").split(";");
			for (String libname : libnames)
			{
				if (cks.isKeyStorePKCS11Available(libname))
				{
					Tracer.trace("PKCS11 " + libname + " responds");
					String pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
					cks.useKeyStorePKCS11(libname, pin); 
					success = true;
				}
				else Tracer.trace("PKCS11 " + libname + " NOT responds");
			}

			// Only when no token library responds is a fallback used: the Windows certificate
			// store on Windows, otherwise a PKCS#12 file the user picks and unlocks with a PIN.
			if (!success)
			{
				if (Utils.isWindowsOS())
				{
					cks.useKeyStoreMSCAPI();
				}
				else
				{
		            int option = JOptionPane.showConfirmDialog(null, i18n.get("GUI_NOTOKENSFOUNDWANNASELECTP12").translate(), "Belvadex", JOptionPane.YES_NO_OPTION);
		            if (option != JOptionPane.YES_OPTION) throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
					String p12file = GUI.selectInputFile("p12;pfx");
					String pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
					cks.useKeyStorePKCS12(Filesystem.readFileContents(p12file), pin); 
				}
			}
			
			List<CertKey> certs = cks.filterCertificates(null, true, true);
			// If the filtered store holds no certificates, this error is raised before any
			// selection dialog is shown.
			if (certs.size() == 0) throw new i18nE(i18n.get("ERR_NOCERTIFICATESFORSIGN"));
			
			CertKey ck = GUI.selectSigningCertificate(i18n.get("GUI_SELECTSIGNINGCERTIFICATE").translate(), certs);
			// Revocation is checked only when Utils.isTSAAccessible() reports true; otherwise the
			// chosen certificate is returned unchecked.
			if (Utils.isTSAAccessible())
			{
			    int status = CertKey.STATUS_OK;
			    try
			    {
			    	status = ck.getRevocationStatus();
			    }
			    catch (Exception e)
			    {
			    	Tracer.trace("Fatal error checking revocation status", e);
					// A failed revocation check is treated as unknown status, so the user is asked
					// to confirm rather than being blocked.
					status = CertKey.STATUS_UNKNOWN;
			    }
	
	        	if (status == CertKey.STATUS_REVOKED) throw new i18nE(i18n.get("ERR_SELECTEDCERTIFICATEISREVOKED"));
	        	if (status == CertKey.STATUS_UNKNOWN)
	        	{
		            int option = JOptionPane.showConfirmDialog(null, i18n.get("GUI_CERTIFICATECANNOTBEVERIFIED").translate(), "Belvadex", JOptionPane.YES_NO_OPTION);
		            if (option != JOptionPane.YES_OPTION) throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
	        	}
			}
	        return ck;
		}
		catch (i18nE e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Other failures while opening or reading the key stores are reported as no
			// certificates for signing, with the cause attached.
			throw new belvadex.lib.i18nE(i18n.get("ERR_NOCERTIFICATESFORSIGN"), e);
		}
	}
	

}
