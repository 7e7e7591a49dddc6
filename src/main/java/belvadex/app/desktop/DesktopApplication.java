/*
 * Builds a small Swing window for signing a file or a folder's files, ciphering or deciphering a
 * file with a password, opening help, switching language and quitting. The nested Options class
 * reads settings from a properties file in the user's APPDATA or HOME directory. When that file
 * can't be read, it seeds the file from a bundled resource. These settings fix the start language,
 * whether ciphering is enabled, the PKCS#11 library list, the proxy and the help URLs. Every
 * button goes through actionPerformed, which turns failures into a shown i18nE. Signing and
 * ciphering collect choices on the event thread, then run the work in a SwingWorker that feeds the
 * shared ProgressDialog through "progress" property changes.
 */
package belvadex.app.desktop;

import belvadex.app.commongui.GUI;
import belvadex.app.commongui.ProgressDialog;
import belvadex.app.commongui.ProgressDialogParam;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.crypto.CertKeyStore;
import belvadex.lib.crypto.Des3CbcCipher;
import belvadex.lib.crypto.PDF;
import belvadex.lib.crypto.XAdES;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Filesystem;
import belvadex.lib.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class DesktopApplication extends JPanel implements ActionListener 
{
	/**
	 * Created first in the constructor; later handlers read its help URLs and persist language
	 * changes through it.
	 */
	Options m_options;

	public class Options
	{
		final static String KEY_INITLANGUAGE = "initLanguage";
		final static String KEY_ISCIPHERACTIVATED = "isCipherActivated";
		final static String KEY_P11LIST = "p11list";
		final static String KEY_CERTIFICATEFILTER = "certificateFilter";
		final static String KEY_PROXY = "proxy";
		final static String KEY_HELPURLES = "helpURLes";
		final static String KEY_HELPURLEU = "helpURLeu";
		
		/**
		 * Defaults that hold only until loadProperties overwrites them; 0 and 1 are the only
		 * language values doHelp and doToggleLanguage act on.
		 */
		public int initLanguage = 0;
		public boolean isCipherActivated = true;
		
		public String pkcs11librarynameList;
		public String certificateFilter = "";
		public String proxy = "";
		public String helpUrl_ES = "http://help.desktop-signer.example/applet/es";
		public String helpUrl_EU = "http://help.desktop-signer.example/applet/eu";
		
		/**
		 * On Windows the path joins APPDATA with a backslash, elsewhere HOME with a slash; an
		 * unset variable makes getenv return null, which concatenates as the text "null".
		 */
		public String getPropertiesFile()
		{
			if (Utils.isWindowsOS())
				return System.getenv("APPDATA") + "\\" + ".idazki.properties"; 
			
			return System.getenv("HOME") + "/" + ".idazki.properties";  
		}
		
		/**
		 * Loads the whole file, replaces only the language entry with the number as text and
		 * stores every entry back, so other settings survive; any exception is printed and
		 * swallowed, so the in-memory language has already changed even when saving fails.
		 */
		public void setCurrentLang(int lang)
		{
			// Save current properties
			try
			{
				Properties p = new Properties();
				try (FileInputStream in = new FileInputStream(getPropertiesFile()))
				{
					p.load(in);
				}
				p.setProperty(KEY_INITLANGUAGE, ""+lang);
				try (FileOutputStream out = new FileOutputStream(getPropertiesFile()))
				{
					p.store(out, "ID@ZKI PROPERTIES");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
					
		}

		
		/**
		 * Each field is assigned inside its trace call, so it is set and logged in one step; the
		 * cipher flag is true only when the value parses to exactly 1, so "0" or "2" both disable
		 * ciphering.
		 */
		public void loadProperties(InputStream configInputStream) throws Exception
		{
			Properties p = new Properties();
			
			p.load(configInputStream);
			
			Tracer.trace("DesktopApplicationConfig " + KEY_INITLANGUAGE + "=" + (initLanguage = Integer.parseInt(p.getProperty(KEY_INITLANGUAGE))));
			Tracer.trace("DesktopApplicationConfig " + KEY_ISCIPHERACTIVATED + "=" + (isCipherActivated = Integer.parseInt(p.getProperty(KEY_ISCIPHERACTIVATED)) == 1));
			Tracer.trace("DesktopApplicationConfig " + KEY_P11LIST + "=" + (pkcs11librarynameList = p.getProperty(KEY_P11LIST)));
			// The PKCS#11 list is also published through Parameter, the only setting passed on
			// this way.
			Parameter.set(Parameter.PKCS11_LIBRARYLIST, pkcs11librarynameList);
			Tracer.trace("DesktopApplicationConfig " + KEY_CERTIFICATEFILTER + "=" + (certificateFilter = p.getProperty(KEY_CERTIFICATEFILTER)));
			Tracer.trace("DesktopApplicationConfig " + KEY_PROXY + "=" + (proxy = p.getProperty(KEY_PROXY)));
			Tracer.trace("DesktopApplicationConfig " + KEY_HELPURLES + "=" + (helpUrl_ES = p.getProperty(KEY_HELPURLES)));
			Tracer.trace("DesktopApplicationConfig " + KEY_HELPURLEU + "=" + (helpUrl_EU = p.getProperty(KEY_HELPURLEU)));
			
			// A value such as "host:8080" splits at the colon into host and port, which are stored
			// as JVM system properties; an empty value leaves them untouched.
			if (proxy.length() > 0)
			{
				String proxyParams[] = proxy.split(":");
				
				System.getProperties().put( "proxySet", "true" );
				System.getProperties().put( "proxyHost", proxyParams[0]);
				System.getProperties().put( "proxyPort", proxyParams[1]);
			}
		}
		
		/**
		 * The user file is tried first; on any failure the bundled defaults are written over it
		 * and loaded again, and if that also fails the error is shown and the process exits with
		 * status 1, so a constructed Options has passed loadProperties once.
		 */
		public Options()
		{
			try (FileInputStream in = new FileInputStream(getPropertiesFile()))
			{
				loadProperties(in);
			}
			catch (Exception e)
			{
				Tracer.trace("Cannot read config from Local izenpesigner-desktop.properties, creating new one");
			
				try
				{
					Properties p = new Properties();
					try (InputStream defaults = Filesystem.getResource("/resources/izenpesigner-desktop.properties"))
					{
						p.load(defaults);
					}
					
					try (FileOutputStream out = new FileOutputStream(getPropertiesFile()))
					{
						p.store(out, "ID@ZKI PROPERTIES");
					}
					
					// Reading back the written file runs the same parsing path as a normal start
					// instead of trusting the in-memory defaults.
					try (FileInputStream in = new FileInputStream(getPropertiesFile()))
					{
						loadProperties(in);
					}
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
					Tracer.trace("Cannot read config", ee);
					GUI.showException(new i18nE(i18n.get("ERR_CANNOTLOADCONFIG"), ee));
					System.exit(1);
				}
			}
		}
	}
	
    private static final long serialVersionUID = 1L;
    JButton tiesButton;
    JButton signFileButton;
    JButton signFolderButton;
    JButton cipherFileButton;
    JButton toggleLangButton;
    JButton quitButton;
    JButton helpButton;

    /**
     * Options must load before i18n.setLang and updateGUI, because the stored language decides the
     * button captions.
     */
    public DesktopApplication()
    {
    	m_options = new Options();
    	
    	i18n.setLang(m_options.initLanguage);
    	
        setLayout(new java.awt.BorderLayout());        

        signFileButton = new JButton();
        signFolderButton = new JButton();
        cipherFileButton = new JButton();
        toggleLangButton = new JButton();
        helpButton = new JButton();
        quitButton = new JButton();

        signFileButton.setActionCommand("signFileButton");
        signFileButton.addActionListener(this);

        signFolderButton.setActionCommand("signFolderButton");
        signFolderButton.addActionListener(this);

        cipherFileButton.setActionCommand("cipherButton");
        cipherFileButton.addActionListener(this);

        toggleLangButton.setActionCommand("toggleLangButton");
        toggleLangButton.addActionListener(this);

        helpButton.setActionCommand("helpButton");
        helpButton.addActionListener(this);
        
        quitButton.setActionCommand("quitButton");
        quitButton.addActionListener(this);
        
        JPanel jp = new JPanel();

        // Six rows, one per button, in the order they are added below the banner.
        jp.setLayout(new GridLayout(6, 1));
        
        add(new JLabel(GUI.getBelvadexBanner()), BorderLayout.NORTH);
        jp.add(signFileButton);
        jp.add(signFolderButton);
        jp.add(cipherFileButton);
        jp.add(helpButton);
        jp.add(toggleLangButton);
        jp.add(quitButton);
        add(jp, BorderLayout.SOUTH);
        // With ciphering disabled by configuration, the button stays visible but cannot be
        // clicked.
        if (!m_options.isCipherActivated)
        	cipherFileButton.setEnabled(false);

        updateGUI();
    }
    
    /**
     * Rebuilds every caption from the current i18n language, wrapped in HTML heading tags so Swing
     * renders them large; it runs at start and after each language toggle.
     */
    private void updateGUI()
    {
		signFileButton.setText("<html><h2>"+i18n.get("GUI_SIGNFILE")+"</h2></html>");   	
		signFolderButton.setText("<html><h2>"+i18n.get("GUI_SIGNFOLDER")+"</h2></html>");   	
		cipherFileButton.setText("<html><h2>"+i18n.get("GUI_CIPHERDECIPHERFILE")+"</h2></html>");   	
		toggleLangButton.setText("<html><h2>"+i18n.get("GUI_TOOGLELANGUAGE")+"</h2></html>");   	
		helpButton.setText("<html><h2>"+i18n.get("GUI_HELP")+"</h2></html>");   	
		quitButton.setText("<html><h2>"+i18n.get("GUI_QUIT")+"</h2></html>");   	
    }
    
    public static void main(String args[]) throws Exception 
    {
    	// Runs on the main thread before any Swing component is created.
    	GUI.init();

        // Schedule a job for the event-dispatching thread:
        // creating and showing the window.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                //Create and set up the window.
                JFrame frame = new JFrame("Belvadex");

                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                //Add content to the window.
                frame.add(new DesktopApplication());
                
                //Display the window.
                frame.pack();
                frame.setVisible(true);

                frame.setResizable(false);	// Do not allow resize window
                frame.setIconImage(GUI.getBelvadexIcon().getImage());

                // Center the window
                Dimension dim = frame.getToolkit().getScreenSize();
                // Bounds are read after pack, so centring uses the real window size; a 1920x1080
                // screen and a 400x600 window place it at (760, 240).
                Rectangle abounds = frame.getBounds();
                frame.setLocation((dim.width - abounds.width) / 2,
                    (dim.height - abounds.height) / 2);
            }
        });
       
        // With "nowait" as first argument the main thread returns at once;
        // otherwise it keeps waiting forever
        if (args.length > 0 && args[0].equals("nowait"))
        	return;
        
        while(true)
        {
        	Thread.sleep(1000);
        }
    }

    /**
     * The inner try rethrows i18nE unchanged and wraps every other exception as ERR_INTERNALERROR;
     * the outer catch shows either kind, so no exception from a handler reaches Swing. An unknown
     * command does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent action) 
    {
    	try
    	{
    		try
    		{
    			if (action.getActionCommand().equals("signFileButton"))
    			{
    				doSign(false); // false: sign mode is file
    			}
    			else // ACTION COMMAND: signFolderButton
    				if (action.getActionCommand().equals("signFolderButton"))
    				{
    					doSign(true);  // true: sign mode is folder ("carpeta")
    				}
    				else // ACTION COMMAND: cipherButton
    					if (action.getActionCommand().equals("cipherButton"))
    					{
    						doCipher();
    					}
    					else // ACTION COMMAND: helpButton
	    					if (action.getActionCommand().equals("helpButton"))
	    					{
	    						doHelp();
	    					}
	    					else if (action.getActionCommand().equals("toggleLangButton"))
	    					{
   								doToggleLanguage();
	    					}
	    					else if (action.getActionCommand().equals("quitButton"))
	    					{
	    						System.exit(0);
	    					}
    		}
    		catch (i18nE e)
    		{
    			throw e;
    		}
    		catch (Exception e)
    		{
    			throw new i18nE(i18n.get("ERR_INTERNALERROR"), e);
    		}
    	}
    	catch (i18nE e)
    	{
    		GUI.showException(e);
    	}
    }
    
    /**
     * One dialog shared by signing and ciphering; each run calls setup and show on the event
     * thread, and its worker hides it on success or failure.
     */
    public ProgressDialog dlg = new ProgressDialog();
    
    /**
     * Language 0 opens the ES URL and 1 the EU URL; any other value opens nothing.
     */
    public void doHelp() throws i18nE
    {
		// Default HELP
    	if (i18n.getLang() == 0)
    		Utils.openURLInNativeBrowser(m_options.helpUrl_ES);

    	if (i18n.getLang() == 1)
    		Utils.openURLInNativeBrowser(m_options.helpUrl_EU);
    }
    
    public void doSign(boolean isFolder) throws Exception
    {
    	// Checked once and reused for every file; if unreachable the user must agree to sign
    	// without a timestamp, and declining returns with no message.
    	boolean isInternetAccessible = Utils.isTSAAccessible();
		if (!isInternetAccessible)
		{
			if (GUI.confirmDialog(i18n.get("GUI_CANNOTSIGNWITHTIMESTAMP").translate(), true) == false)
			{
				return;
			}
		}
    	
    	final CertKeyStore cks = new CertKeyStore();
		// The CertKey returned here is chosen before any file and reused for each file in the run.
		final CertKey ck = GUI.autoSelectCertificate(cks);
		
		JFileChooser inputChooser = new JFileChooser();
		if (isFolder) inputChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = inputChooser.showOpenDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));

		final File[] inputFiles;
		
		// A chosen directory yields only its regular files, not recursively; a folder holding
		// a.pdf, b.txt and sub/ gives two inputs. A chosen file becomes a one-element array.
		if (inputChooser.getSelectedFile().isDirectory())
		{ 
			inputFiles = inputChooser.getSelectedFile().listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					if (!file.isFile())
						return false;
					return true;
				}
			});			
		}
		else
			inputFiles = new File[] { inputChooser.getSelectedFile() };

		JFileChooser outputChooser = new JFileChooser();

		if (isFolder)
		{
			outputChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		else
		{
			outputChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		
		returnVal = outputChooser.showSaveDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));

		final File outputFileOrFolder = outputChooser.getSelectedFile();
		
		// The file count sets the range that the progress values below move through.
		dlg.setup(inputFiles.length);
		dlg.show();

		// Runs off the event thread and works only on the final locals captured above.
		class DataWorker extends SwingWorker<String, Void> 
		{
			@Override
			protected String doInBackground() throws Exception 
			{
				try
				{
					int count = 0;
					int size = inputFiles.length;
					
					for (File in : inputFiles)
					{
						++count;
						// The value sent is count-1, the number of files already finished, so the
						// third of five reports 2; the last event after the loop reports the full
						// count with "100%".
						firePropertyChange("progress", null, new ProgressDialogParam(count-1, i18n.get("GUI_PROCESSINGDATA_FILENAME_ITEMNO_TOTALITEMS",
																													in.getName(),
																													count,
																													size).translate()));

						String outName = "";
						byte[] signedData;
						
						// A ".pdf" suffix in any case selects PDF cosigning, so report.pdf becomes
						// report.pdf.signed.pdf; other files get an enveloping XAdES signature, so
						// notes.txt becomes notes.txt.signed.xades, at level T when the timestamp
						// server was reachable and BES otherwise.
						if (in.getName().toLowerCase().endsWith(".pdf"))
						{
							PDF pdf = new PDF();
							pdf.setSigningCertificate(ck);
							signedData = pdf.cosign(Filesystem.readFileContents(in.getAbsolutePath()), isInternetAccessible);
							outName = in.getName()+".signed.pdf";
						}
						else
						{
							XAdES xades = new XAdES();
							
							xades.setSigningCert(ck);
							if (isInternetAccessible) xades.setAdESLevel(XAdES.AdES_T);
							else xades.setAdESLevel(XAdES.AdES_BES);
														
							signedData = xades.signEnveloping(Filesystem.readFileContents(in.getAbsolutePath()));
							outName = in.getName()+".signed.xades";
						}
						
						String outputName;
						
						// If the chosen output is an existing directory, each derived name goes
						// inside it; otherwise the chosen path is used as given and the derived
						// name is dropped.
						if (outputFileOrFolder.isDirectory())
						{
							outputName = outputFileOrFolder.getAbsolutePath()+File.separator+outName;
						}
						else
						{
							outputName = outputFileOrFolder.getAbsolutePath();
						}
						Filesystem.writeContentsToFile(outputName, signedData);
					}

					firePropertyChange("progress", null, new ProgressDialogParam(count, "100%"));
					// A short pause lets "100%" show before the dialog hides.
					Thread.sleep(300);
					dlg.hide();
				}
				catch (Exception e)
				{
					// The first failing file stops the loop; files already written stay on disk,
					// and the error is shown from the worker before the dialog hides. The returned
					// "" is never read.
					i18nE catchedE;
					
					if (e instanceof i18nE)
						catchedE = (i18nE)e;
					else
						catchedE = new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"), e);

					GUI.showException(catchedE);
					dlg.hide();
				}
				return "";
			}
		}

        DataWorker dw = new DataWorker(); 
        // SwingWorker delivers these property changes on the event dispatch thread, so the dialog
        // is updated there.
        dw.addPropertyChangeListener(
            new PropertyChangeListener() 
            {
	         	public void propertyChange(PropertyChangeEvent evt) 
	         	{
	         		if ("progress".equals(evt.getPropertyName())) 
	         		{
	         			dlg.update((ProgressDialogParam)evt.getNewValue());
	         		} 
	         	}
        	});

        dw.execute();
    }

    public void doCipher() throws Exception
    {
    	// This check runs before any dialog, so its exception reaches actionPerformed before the
    	// user picks a file.
    	Des3CbcCipher.test_installed_jre_unrestricted_policy_files();
    	
		JFileChooser inputChooser = new JFileChooser();
		inputChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int returnVal = inputChooser.showOpenDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));

		final File file = inputChooser.getSelectedFile();
		final String password;
		final String newFileName;
		Boolean isToCipher = false;
		
		// A ".cipher" suffix in any case selects deciphering to the same path without it, so
		// doc.txt.cipher gives doc.txt; any other file is ciphered to its path plus ".cipher".
		// Declining the replace prompt returns silently.
		if (file.getName().toLowerCase().endsWith(".cipher"))
		{
			// We try to decipher
			password = GUI.askPassword(i18n.get("GUI_ENTERDECIPHERPASSWORD").translate());
			String cipheredPath = file.getAbsolutePath();
			newFileName = cipheredPath.substring(0, cipheredPath.length() - ".cipher".length());
			isToCipher = false;
			if (!GUI.showReplaceFile(newFileName))
				return;
		}
		else
		{
			// We try to cipher
			password = GUI.askPassword(i18n.get("GUI_ENTERCIPHERPASSWORD").translate());
			// Ciphering asks twice and stops on a mismatch; deciphering asks once.
			String password2 = GUI.askPassword(i18n.get("GUI_ENTERCIPHERPASSWORDAGAIN").translate());
			if (!password2.equals(password))
				throw new i18nE(i18n.get("ERR_PASSWORDSDOESNOTMATCH")); 

			newFileName = file.getAbsolutePath()+".cipher";
			isToCipher = true;
			if (!GUI.showReplaceFile(newFileName))
				return;
		}

		dlg.setup(1);
		dlg.show();

		// The local class can capture only effectively final variables, and isToCipher is
		// reassigned above, hence this copy.
		final Boolean ciphering = isToCipher;
		
		class DataWorker extends SwingWorker<String, Void> 
		{
			@Override
			protected String doInBackground() throws Exception 
			{
				try
				{
					// With setup(1), progress goes from 0 before the work to 1 after it.
					firePropertyChange("progress", null, new ProgressDialogParam(0, "Procesando "+file.getName()));
					
					Des3CbcCipher cipher = new Des3CbcCipher();
					
					if (ciphering)
					{
						cipher.cipher(password, new FileInputStream(file), new FileOutputStream(newFileName));
					}
					else
					{
						cipher.decipher(password, new FileInputStream(file), new FileOutputStream(newFileName));
					}
				
					firePropertyChange("progress", null, new ProgressDialogParam(1, "Finalizado"));
					Thread.sleep(1000);
					dlg.hide();
				}
				catch (Exception e)
				{
					i18nE catchedE;
					
					if (e instanceof i18nE)
					{
						catchedE = (i18nE)e;
					}
					else
					{
						// Failures that aren't already i18nE get a message matching the direction
						// of the operation.
						if (ciphering)
							catchedE = new i18nE(i18n.get("ERR_CANNOTCIPHERDOCUMENT"), e);
						else
							catchedE = new i18nE(i18n.get("ERR_CANNOTDECIPHERDOCUMENT"), e);
					}

					GUI.showException(catchedE);
					dlg.hide();
				}
				return "";
			}
		}

        DataWorker dw = new DataWorker(); 
        dw.addPropertyChangeListener(
            new PropertyChangeListener() 
            {
	         	public void propertyChange(PropertyChangeEvent evt) 
	         	{
	         		if ("progress".equals(evt.getPropertyName())) 
	         		{
	         			dlg.update((ProgressDialogParam)evt.getNewValue());
	         		} 
	         	}
        	});

        dw.execute();
    }
    
    public void doToggleLanguage() throws Exception
    {
    	// 1 minus the language flips between 0 and 1; the new value is saved, the captions rebuilt
    	// and the panel repainted.
    	i18n.setLang(1-i18n.getLang());
    	m_options.setCurrentLang(i18n.getLang());
    	updateGUI();
    	
    	repaint();
    }
}
