/*
 * Facade the applet calls to configure options, pick a signing certificate, queue inputs and then
 * run one operation (cipher, decipher, hash or sign) over every queued element. Inputs live in
 * m_elements, each paired with an output destination; the operations write results into those
 * elements, which getOutputCount, getOutputReferenceFile and getOutputContent then read back by
 * index. The signing certificate in m_ck and the level in m_AdESLevel must be set before sign() is
 * called. Boolean operations report their outcome through setError, which records the failure for
 * getLastError and shows it in a dialog.
 */
package belvadex.app.applet;

import belvadex.app.commongui.GUI;
import belvadex.app.commongui.ProgressDialog;
import belvadex.app.commongui.ProgressDialogParam;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.AdES;
import belvadex.lib.crypto.CAdES;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.crypto.CertKeyStore;
import belvadex.lib.crypto.Des3CbcCipher;
import belvadex.lib.crypto.HASH;
import belvadex.lib.crypto.PDF;
import belvadex.lib.crypto.XAdES;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.ties.TiesJava6;
import belvadex.lib.utils.Filesystem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

public class Core
{
    /**
     * Shared instance created lazily by singleton(); the constructor is public as well, so other
     * instances can still be made directly.
     */
    public static Core m_singleton = null;
    
    public static Core singleton()
    {
        if (m_singleton==null)
            m_singleton = new Core();
        return m_singleton;
    }
    
    public ProgressDialog dlg = new ProgressDialog();
    
    // Constants for the applet interface
    public static String APPLET_GUISELECTER = "*gui";
    /**
     * Input-type words accepted by addInput; "file" and "folder" are the same strings as the
     * output types below, so one word names both sides.
     */
    public static String APPLET_IN_FILE = "file";
    public static String APPLET_IN_FOLDER = "folder";
    public static String APPLET_IN_HASH = "inline-hash";
    public static String APPLET_IN_BINARY = "inline-binary";
    public static String APPLET_IN_TEXT = "inline-text";
    public static String APPLET_OUT_FILE = "file";
    public static String APPLET_OUT_FOLDER = "folder";
    public static String APPLET_OUT_INLINE = "inline";
    /**
     * Operation names accepted by sign(); each one selects the input check, the default output
     * extension, the binary flag and the signer call made per element.
     */
    public static String APPLET_SIGN_CAdES_SIGN_ATTACHED = "cades-sign-attached";
    public static String APPLET_SIGN_CAdES_COSIGN_ATTACHED = "cades-cosign-attached";
    public static String APPLET_SIGN_CAdES_COUNTERSIGN_ATTACHED = "cades-countersign-attached";
    public static String APPLET_SIGN_CAdES_SIGN_DETTACHED = "cades-sign-dettached";
    public static String APPLET_SIGN_XAdES_SIGN_DETTACHED = "xades-sign-dettached";
    public static String APPLET_SIGN_XAdES_SIGN_ENVELOPING = "xades-sign-enveloping";
    public static String APPLET_SIGN_XAdES_COUNTERSIGN_ENVELOPING = "xades-countersign-enveloping";
    public static String APPLET_SIGN_XAdES_COSIGN_ENVELOPED = "xades-cosign-enveloped";
    public static String APPLET_SIGN_PDF = "pdf";
    public static String APPLET_SIGN_PDF_TSA = "pdf-timestamped";
    /**
     * Level names that signSetAdESLevel maps onto the AdES constants stored in m_AdESLevel.
     */
    public static String APPLET_AdES_LEVEL_NOAdES = "none";
    public static String APPLET_AdES_LEVEL_BES = "bes";
    public static String APPLET_AdES_LEVEL_T = "t";
    public static String APPLET_AdES_LEVEL_C = "c";

    private static final long serialVersionUID = 1L;

    private CertKeyStore m_cryptoStore;
    /**
     * Certificate and key used by sign(); stays null until setCryptoStorePkcs12 or
     * setCryptoStoreAuto succeeds.
     */
    private CertKey m_ck=null;
    /**
     * Queued inputs with their output targets and, after an operation, their results; clearInputs
     * swaps in a fresh collection.
     */
    private Elements m_elements;
    /**
     * Error from the most recent call that went through setError; null after a success.
     */
    private i18nE m_lastError;
    /**
     * Level passed to the CAdES and XAdES signers; as an int field it holds 0 until
     * signSetAdESLevel sets it.
     */
    private int m_AdESLevel;

    public Core() 
    {
        m_cryptoStore = new CertKeyStore();
        m_elements = new Elements();
        m_lastError = null;
    }
    
    /**
     * Returns only the code of the recorded error, or null when the last reported call succeeded.
     */
    public String getLastError()
    {
        if (m_lastError==null)
            return null;
        else
            return m_lastError.getCode();
    }
    
    /**
     * Records the outcome and turns it into the boolean the public operations return: null gives
     * true, an error is shown in a GUI dialog and gives false.
     */
    private boolean setError(i18nE e)
    {
        m_lastError = e;
        if (e==null)
            return true;
        else
        {
            GUI.showException(e);
            return false;
        }
    }
    
    /**
     * Options go into the shared Parameter store, which is also where hash() reads
     * "signature-hashalgo" and sign() reads "option-waitprogressdialog".
     */
    public void setOption(String key,String value)
    {
        Parameter.set(key, value);
    }
    
    public String getOption(String key)
    {
        return Parameter.get(key);
    }

    // Handling crypto store
    public boolean setCryptoStorePkcs12(String pkcs12path,String pin)
    {
        try
        {
            // Loads the PKCS#12 file into the crypto store and takes the first certificate the
            // filter returns as the signing certificate.
            Tracer.trace("applet::setCryptoStorePkcs12::"+pkcs12path);
            try 
            {
                byte[] p12 = Filesystem.readFileContents(pkcs12path);
                m_cryptoStore.useKeyStorePKCS12(p12, pin);
                List<CertKey> certs = m_cryptoStore.filterCertificates(null, true,true);
                // If the filter returns an empty list, get(0) throws; that exception and any
                // failure reading or loading the file land in the catch below and are reported as
                // a file-open error naming the path.
                m_ck = certs.get(0);
            } 
            catch (Exception e) 
            {
                throw new i18nE(i18n.get("ERR_CANNOTOPENFILE_FILENAME",pkcs12path),e);
            }
            return setError(null);
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
    
    /**
     * Lets the GUI choose a certificate from whatever the crypto store currently holds, which may
     * be a PKCS#12 loaded earlier; a failure there leaves m_ck unchanged.
     */
    public boolean setCryptoStoreAuto()
    {
        try
        {
            Tracer.trace("applet::setCryptoStoreAuto");
            m_ck = GUI.autoSelectCertificate(m_cryptoStore);
            return setError(null);
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
    
    // File management
    public void clearInputs()
    {
        Tracer.trace("applet::clearInputs");
        // Earlier inputs and their results are dropped, so index-based output getters only see
        // elements added after this call.
        m_elements = new Elements();
    }
    
    /**
     * Queues one input, or every file of a folder, with an output target; file, inline-hash,
     * inline-binary and inline-text inputs accept "file" or "inline" output, while folder input
     * accepts "folder" or "inline". For example ("folder", "*gui", "inline", null) opens a folder
     * chooser and queues each file found with inline output. Any other combination raises
     * ERR_INVALIDPARAMETERS_PARAMETERS before anything is added. intype and outtype are
     * dereferenced with equals, so a null for either raises NullPointerException, which is not an
     * i18nE and so escapes the catch.
     */
    public boolean addInput(String intype,String in,String outtype,String out_folder)
    {
        try
        {
            Tracer.trace("applet::addInput::"+intype+"::"+in+"::"+outtype+"::"+out_folder);
            if (intype.equals(Core.APPLET_IN_FILE))
            {
                if (outtype.equals(Core.APPLET_OUT_FILE))
                    m_elements.add(m_elements.create().constructInputFile(in).constructOutputFile(out_folder));
                else if (outtype.equals(Core.APPLET_OUT_INLINE))
                    m_elements.add(m_elements.create().constructInputFile(in).constructOutputInline());
                else
                    throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",intype+","+in+","+outtype+","+out_folder));
            }
            else if (intype.equals(Core.APPLET_IN_HASH))
            {
                if (outtype.equals(Core.APPLET_OUT_FILE))
                    m_elements.add(m_elements.create().constructInputHash(in).constructOutputFile(out_folder));
                else if (outtype.equals(Core.APPLET_OUT_INLINE))
                    m_elements.add(m_elements.create().constructInputHash(in).constructOutputInline());
                else
                    throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",intype+","+in+","+outtype+","+out_folder));
            }
            else if (intype.equals(Core.APPLET_IN_BINARY))
            {
                if (outtype.equals(Core.APPLET_OUT_FILE))
                    m_elements.add(m_elements.create().constructInputInlineBin(in).constructOutputFile(out_folder));
                else if (outtype.equals(Core.APPLET_OUT_INLINE))
                    m_elements.add(m_elements.create().constructInputInlineBin(in).constructOutputInline());
                else
                    throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",intype+","+in+","+outtype+","+out_folder));
            }
            else if (intype.equals(Core.APPLET_IN_TEXT))
            {
                if (outtype.equals(Core.APPLET_OUT_FILE))
                    m_elements.add(m_elements.create().constructInputInlineString(in).constructOutputFile(out_folder));
                else if (outtype.equals(Core.APPLET_OUT_INLINE))
                    m_elements.add(m_elements.create().constructInputInlineString(in).constructOutputInline());
                else
                    throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",intype+","+in+","+outtype+","+out_folder));
            }
            else if (intype.equals(Core.APPLET_IN_FOLDER))
            {
                // The output type is checked before any chooser opens, so a bad combination never
                // shows a dialog.
                if (!outtype.equals(Core.APPLET_OUT_FOLDER) && !outtype.equals(Core.APPLET_OUT_INLINE))
                    throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",intype+","+in+","+outtype+","+out_folder));
                
                String in_folder;
                // "*gui" as the input path opens a folder chooser; out_folder only gets the same
                // treatment when output goes to a folder, and it is ignored for inline output.
                if (in.equals(Core.APPLET_GUISELECTER)) 
                    in_folder = GUI.selectInputFolder();
                else
                    in_folder = in;                    
                if (outtype.equals(Core.APPLET_OUT_FOLDER))
                {
                    if (out_folder.equals(Core.APPLET_GUISELECTER)) 
                        out_folder = GUI.selectOutputFolder();
                }
                
                // Elements are built for the folder's files first and only added once the folder
                // is known to yield at least one, so an empty folder fails with
                // ERR_NOFILESSELECTED and adds nothing.
                ArrayList<Elements.Element> elements = m_elements.createFromFolder(in_folder);
                if (elements.size() == 0)
                    throw new i18nE(i18n.get("ERR_NOFILESSELECTED"));
                
                // Each folder file becomes its own element, so one folder call can raise
                // getOutputCount by many.
                for (Elements.Element element : elements)
                       if (outtype.equals(Core.APPLET_OUT_FOLDER))                            
                           m_elements.add(element.constructOutputFolder(out_folder));
                       else if (outtype.equals(Core.APPLET_OUT_INLINE))
                           m_elements.add(element.constructOutputInline());
            }
            else
                 throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",intype+","+in+","+outtype+","+out_folder));
            
            return setError(null);        
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
        
    /**
     * Counts elements, not calls: a folder input adds one element per file.
     */
    public int getOutputCount()
    {
        Tracer.trace("applet::getOutputCount");
        return m_elements.m_elements.size();
    }

    /**
     * Returns the input file name of the element; for inline inputs it can be null, as sign()
     * shows by falling back to "Data". index must be below getOutputCount(), since no range check
     * is done here.
     */
    public String getOutputReferenceFile(int index)
    {
        Tracer.trace("applet::getOutputReferenceFile::"+index);
        return m_elements.m_elements.get(index).m_inputFilename;
    }
    
    public String getOutputContent(int index,boolean isBinary)
    {
        Tracer.trace("applet::getOutputContent::"+index+"::"+isBinary);
        try
        {
            // The binary flag is stored on the element before reading so getOutputInlineContent
            // renders the result accordingly; a bad index or read failure is reported with the
            // index and flag, and null is returned.
            m_elements.m_elements.get(index).setBinaryResult(isBinary);
            return m_elements.m_elements.get(index).getOutputInlineContent();
        }
        catch(Exception e)
        {
            setError(new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",index+","+isBinary),e));
            return null;
        }        
    }
    
    // Signature/Cipher/Hash
    public boolean signSetAdESLevel(String level)
    {
        try
        {
            // Maps the level name to an AdES constant; an unknown name raises
            // ERR_INVALIDADESLEVEL_PARAMETERS and leaves the previous level in place.
            Tracer.trace("applet::signSetAdESLevel::"+level);
            if (level.equals(Core.APPLET_AdES_LEVEL_NOAdES))
                m_AdESLevel = AdES.AdES_NONE;
            else if (level.equals(Core.APPLET_AdES_LEVEL_BES))
                m_AdESLevel = AdES.AdES_BES;
            else if (level.equals(Core.APPLET_AdES_LEVEL_T))
                m_AdESLevel = AdES.AdES_T;
            else if (level.equals(Core.APPLET_AdES_LEVEL_C))
                m_AdESLevel = AdES.AdES_C;
            else
                throw new i18nE(i18n.get("ERR_INVALIDADESLEVEL_PARAMETERS",level));
            return setError(null);
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
    
    /**
     * Ciphers every queued element with one password; "*gui" makes the GUI prompt for it first.
     */
    public boolean cipher(String password)
    {
        try
        {
            Tracer.trace("applet::cipher::*");
            if (password.equals(Core.APPLET_GUISELECTER))
                password = GUI.askPassword(i18n.get("GUI_CIPHERDECIPHERPASSWORD").translate());
            
            // Only file and inline inputs are allowed; the check runs before the loop, so a
            // disallowed element fails the call before any element is processed.
            this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            // One cipher instance is reused for all elements.
            Des3CbcCipher cipher = new Des3CbcCipher();
            try
            {
                for (Elements.Element element : this.m_elements.getElements())
                {
                    // Cipher output is marked binary before the output stream is opened for the
                    // element.
                    element.setBinaryResult(true);
                    cipher.cipher(password,element.getInputContentAsStream(),element.getOutputStreamForWriting());
                }
            }
            catch(Exception e)
            {
                // The first failing element stops the loop; elements processed before it keep
                // their written output.
                throw new i18nE(i18n.get("ERR_CANNOTCIPHERDOCUMENT"),e);
            }
            return setError(null);                                    
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
    
    /**
     * Mirror of cipher(): same password prompt, same input check and the same
     * stop-at-first-failure loop, calling decipher per element.
     */
    public boolean decipher(String password)
    {
        try
        {
            Tracer.trace("applet::decipher::*");
            if (password.equals(Core.APPLET_GUISELECTER))
                password = GUI.askPassword(i18n.get("GUI_CIPHERDECIPHERPASSWORD").translate());
            
            this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            Des3CbcCipher cipher = new Des3CbcCipher();
            try
            {
                for (Elements.Element element : this.m_elements.getElements())
                {
                    cipher.decipher(password,element.getInputContentAsStream(),element.getOutputStreamForWriting());
                }
            }
            catch(Exception e)
            {
                throw new i18nE(i18n.get("ERR_CANNOTDECIPHERDOCUMENT"),e);
            }
            return setError(null);        
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
    
    /**
     * Replaces each element's output with the hash of its input, marked binary.
     */
    public boolean hash()
    {
        try
        {
            Tracer.trace("applet::hash");
            
            this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            try
            {
                // Read all files contents and get their resultant hash
                for (Elements.Element element : this.m_elements.getElements())
                {
                    element.setBinaryResult(true);
                    // The algorithm is read from the "signature-hashalgo" option for each element,
                    // so setOption must set it before this call.
                    HASH.hash(element.getInputContentAsStream(),element.getOutputStreamForWriting(),Parameter.get("signature-hashalgo"));
                }
            }
            catch(Exception e)
            {
                throw new i18nE(i18n.get("ERR_CANNOTCIPHERDOCUMENT"),e);
            }
            return setError(null);
        }
        catch(i18nE e)
        {
            return setError(e);
        }
    }
    
    /**
     * Progress dialog that sign() sizes to the element count, shows while signing runs and hides
     * on each way out.
     */
    public ProgressDialog m_dlg = new ProgressDialog();

    /**
     * Checks the operation name and input types, then signs every element on a SwingWorker while
     * this thread waits for it to finish and shows progress. CAdES and XAdES detached signing skip
     * the input-type check because they sign element.getInputHash() rather than the full content.
     * An unknown operation raises ERR_INVALIDSIGNATUREOPERATION_PARAMETERS before the dialog is
     * shown.
     */
    public boolean sign(String signatureOperation)
    {
        JDialog dlg = null;
        
        try
        {
            Tracer.trace("applet::sign::"+signatureOperation);
            m_dlg.setup(m_elements.getElements().size());
            
            // Check the input types accepted by the operation
            if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_SIGN_ATTACHED))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_COSIGN_ATTACHED))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_COUNTERSIGN_ATTACHED))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_SIGN_DETTACHED))
            {
                // Ok at this point
            }
            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_SIGN_DETTACHED))
            {
                // Ok at this point
            }
            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_SIGN_ENVELOPING))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_COUNTERSIGN_ENVELOPING))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_COSIGN_ENVELOPED))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_PDF))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else if (signatureOperation.equals(Core.APPLET_SIGN_PDF_TSA))
                this.m_elements.assertInputTypes(Elements.Element.INPUT_FILE | Elements.Element.INPUT_INLINE);
            else
                throw new i18nE(i18n.get("ERR_INVALIDSIGNATUREOPERATION_PARAMETERS",signatureOperation));

            // The dialog is sized again and shown only after validation passes.
            m_dlg.setup(m_elements.getElements().size());
            m_dlg.show();
            // The worker returns its exception as its result instead of throwing, so the waiting
            // code below can rethrow an i18nE unchanged.
            class DataWorker extends SwingWorker<Exception,Void> 
            {
                @Override  
                protected Exception doInBackground() throws Exception 
                {
                    try
                    {
                        // Instantiate object and set the digital certificate and key to sign the file
                        CAdES cades = new CAdES();
                        // The three signers are configured once with the current level and
                        // certificate and reused for every element; the PDF signer takes no AdES
                        // level.
                        cades.setAdESLevel(m_AdESLevel);
                        cades.setSigningCert(m_ck);                    
                        XAdES xades = new XAdES();
                        xades.setAdESLevel(m_AdESLevel);
                        xades.setSigningCert(m_ck);                    
                        PDF pdf = new PDF();
                        pdf.setSigningCertificate(m_ck);                    

                        // Counts completed elements, so each progress event carries the zero-based
                        // index of the element about to be signed.
                        int count = 0;
                        for (Elements.Element element : m_elements.getElements())
                        {
                            // The progress label is the input's file name, or "Data" for inline
                            // input without one.
                            String name = "Data";
                            if (element.m_inputFilename!=null)
                                name = new File(element.m_inputFilename).getName();
                            // SwingWorker delivers this event to its listeners on the event
                            // dispatch thread, where the listener below updates the dialog.
                            firePropertyChange("progress",null,new ProgressDialogParam(count,name));
                            // Pauses one second per element unless the option is exactly "0"; with
                            // five files the run takes at least five seconds longer.
                            if (Parameter.get("option-waitprogressdialog")==null || !Parameter.get("option-waitprogressdialog").equals("0"))
                                Thread.sleep(1000L);
                            Tracer.trace("applet::sign::element::"+element.toString());

                            // Prepare to read file and to sign
                            byte[] out = null;
                            // Before preparing, each operation sets the element's default output
                            // extension and the binary flag: CAdES output is binary, XAdES is
                            // text, and PDF uses "pdf" for both extension arguments with binary
                            // output.
                            if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_SIGN_ATTACHED))
                                element.constructDefaultExtension(null,"cades").setBinaryResult(true);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_COSIGN_ATTACHED))
                                element.constructDefaultExtension(null,"cades").setBinaryResult(true);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_COUNTERSIGN_ATTACHED))
                                element.constructDefaultExtension(null,"cades").setBinaryResult(true);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_SIGN_DETTACHED))
                                element.constructDefaultExtension(null,"cades").setBinaryResult(true);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_SIGN_DETTACHED))
                                element.constructDefaultExtension(null,"xades").setBinaryResult(false);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_SIGN_ENVELOPING))
                                element.constructDefaultExtension(null,"xades").setBinaryResult(false);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_COUNTERSIGN_ENVELOPING))
                                element.constructDefaultExtension(null,"xades").setBinaryResult(false);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_COSIGN_ENVELOPED))
                                element.constructDefaultExtension(null,"xades").setBinaryResult(false);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_PDF))
                                element.constructDefaultExtension("pdf", "pdf").setBinaryResult(true);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_PDF_TSA))
                                element.constructDefaultExtension("pdf", "pdf").setBinaryResult(true);
                            // prepare() runs after the extension and flag are set and before the
                            // input is read for signing.
                            element.prepare();

                            // Perform signature
                            if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_SIGN_ATTACHED))
                                out = cades.signAttached(element.getInputContentAsByteArray());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_COSIGN_ATTACHED))
                                out = cades.cosignAttached(element.getInputContentAsByteArray());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_COUNTERSIGN_ATTACHED))
                                out = cades.countersignAttached(element.getInputContentAsByteArray());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_CAdES_SIGN_DETTACHED))
                                out = cades.signHashDettached(element.getInputHash());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_SIGN_DETTACHED))
                                out = xades.signDettached(element.getInputHash());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_SIGN_ENVELOPING))
                                out = xades.signEnveloping(element.getInputContentAsByteArray());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_COUNTERSIGN_ENVELOPING))
                                out = xades.countersignEnveloping(element.getInputContentAsByteArray());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_XAdES_COSIGN_ENVELOPED))
                                out = xades.cosignEnveloped(element.getInputContentAsByteArray());
                            else if (signatureOperation.equals(Core.APPLET_SIGN_PDF))
                                out = pdf.cosign(element.getInputContentAsByteArray(), false);
                            else if (signatureOperation.equals(Core.APPLET_SIGN_PDF_TSA))
                                out = pdf.cosign(element.getInputContentAsByteArray(), true);
                            
                            // If no error generate and return contents
                            element.close();
                            // The output is stored only after the signer returned; an exception
                            // leaves this element and all later ones unsigned.
                            element.setOutputContent(out);
                            count = count + 1;
                        }
                    }
                    catch(Exception e)
                    {
                        // Ends the loop at the first failure and hands the exception to get() as
                        // the worker's result.
                        return e;
                    }
                    return null;
                }
                
            };

            // Setup dataworker
                    
            DataWorker dw = new DataWorker();
            // Routes only "progress" events to the dialog; the new value is expected to be a
            // ProgressDialogParam.
            dw.addPropertyChangeListener(new PropertyChangeListener() 
            {
                public void propertyChange(PropertyChangeEvent evt) 
                {
                    if ("progress".equals(evt.getPropertyName())) 
                        m_dlg.update((ProgressDialogParam)evt.getNewValue());
                }
            });

            // Execute dataworker and wait for result
            try
            {
                dw.execute();
                // get() blocks until the background loop ends and returns the exception it
                // produced, or null on success.
                Exception exception = dw.get();
                m_dlg.hide();
                if (exception != null)
                    throw exception;
            } 
            catch (i18nE e) 
            {
                // An i18nE from the worker is passed on with its own message; any other exception,
                // including failures of get() itself, is wrapped as ERR_CANNOTCREATESIGNATURE. The
                // dialog is hidden on each of these paths.
                m_dlg.hide();
                e.printStackTrace();
                throw e;
            } 
            catch (Exception e) 
            {
                // As exceptions may have been caught when running data worker if we reach here
                // it is an unexpected exception 
                m_dlg.hide();
                e.printStackTrace();
                throw new i18nE(i18n.get("ERR_CANNOTCREATESIGNATURE"),e);
            }
            return setError(null);                    
        }
        catch(i18nE e)
        {
            return setError(e);
        }
        finally
        {
          if (dlg!=null)
              dlg.hide();
        }
    }    

    // Miscelaneous
    public String getTies()
    {
        Tracer.trace("applet::getTies");
        try
        {
            // Returns the public string from TiesJava6, clearing the last error on success; on
            // failure the error is recorded and shown, and null is returned.
            String code = TiesJava6.getPublic();
            setError(null);
            return code;
        }
        catch(Exception e)
        {
            setError(new i18nE(i18n.get("ERR_CANNOTRETRIEVETIESPUBLIC"),e));
            return null;
        }
    }
    
    /**
     * Picks one of four GUI choosers from the two flags; extensions is passed only to the file
     * choosers, not the folder ones.
     */
    public String promptFilesystem(boolean isInput,boolean isFolder,String extensions)
    {
        try
        {
            Tracer.trace("applet::decipher::*");
            
            // The chosen path is returned directly; the last error is only changed when a chooser
            // throws an i18nE.
            if (isInput && !isFolder)
                return GUI.selectInputFile(extensions);
            else if (!isInput && !isFolder)
                return GUI.selectOutputFile(extensions);
            else if (isInput && isFolder)
                return GUI.selectInputFolder();
            else if (!isInput && isFolder)
                return GUI.selectOutputFolder();
            else
            {
                setError(null);
                return null;
            }
        }
        catch(i18nE e)
        {
            setError(e);
            return null;
        }
    }
}
