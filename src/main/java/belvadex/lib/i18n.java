/*
 * Maps message ids to translated text for the active language. The first use of any static method
 * loads a properties file from the classpath, and the process exits if loading fails. Its keys are
 * the language number, a dot and the id, such as "0.GUI_YES". get wraps an id and its arguments in
 * a Message, which can later render them raw, or translated with numbered placeholders filled in.
 * setLang switches the shared language for all later translations and reports on stderr any GUI_
 * or ERR_ constant that lacks a translation in that language.
 */
package belvadex.lib;

import belvadex.lib.utils.Filesystem;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 *	i18n t9n clas
 *		- raw para obtener el message code 
 *              - nemonic() para obtener el nemonic (i18n.ERR_CANNOTUSEPKCS12_FILENAME);
 *              - translate() para obtener el message traducido (usando si se ha definido el idioma)
 *                setLang(lang)
 *                getLang()
 */
//*******************************************************************
public class i18n 
{
        /**
         * Each constant's value equals its own name. setLang checks translations by field name
         * while translate looks them up by value, so the two must match.
         */
        public static final String GUI_SELECTFILETOSIGN="GUI_SELECTFILETOSIGN";                   
        public static final String GUI_SELECTINPUTFOLDER="GUI_SELECTINPUTFOLDER";
        public static final String GUI_SELECTOUTPUTFOLDER="GUI_SELECTOUTPUTFOLDER";                                 
        public static final String GUI_CIPHERDECIPHERPASSWORD="GUI_CIPHERDECIPHERPASSWORD";
        public static final String GUI_SELECTOUTPUTFILE="GUI_SELECTOUTPUTFILE";                         
        public static final String GUI_OKBUTTON="GUI_OKBUTTON";                                 
        public static final String GUI_CANCELBUTTON="GUI_CANCELBUTTON";                                 
        public static final String GUI_SELECTSIGNINGCERTIFICATE="GUI_SELECTSIGNINGCERTIFICATE";         
        public static final String GUI_PROCESSINGDATA_FILENAME_ITEMNO_TOTALITEMS="GUI_PROCESSINGDATA_FILENAME_ITEMNO_TOTALITEMS";         
        public static final String GUI_REPLACEFILE_FILENAME="GUI_REPLACEFILE_FILENAME";         
        public static final String GUI_ENTERDECIPHERPASSWORD="GUI_ENTERDECIPHERPASSWORD";
        public static final String GUI_ENTERCIPHERPASSWORD="GUI_ENTERCIPHERPASSWORD";                         
        public static final String GUI_SIGNFILE="GUI_SIGNFILE";         
        public static final String GUI_SIGNFOLDER="GUI_SIGNFOLDER";         
        public static final String GUI_CIPHERDECIPHERFILE="GUI_CIPHERDECIPHERFILE";         
        public static final String GUI_TOOGLELANGUAGE="GUI_TOOGLELANGUAGE";         
        public static final String GUI_QUIT="GUI_QUIT";         
        public static final String GUI_ENTERPIN="GUI_ENTERPIN"; 
        public static final String GUI_CANNOTSIGNWITHTIMESTAMP="GUI_CANNOTSIGNWITHTIMESTAMP";
        public static final String GUI_ENTERPASSWORD="GUI_ENTERPASSWORD";
        public static final String GUI_SELECTPKCS12FILE="GUI_SELECTPKCS12FILE";
        public static final String GUI_SELECTPKCS11FILE="GUI_SELECTPKCS11FILE";          
        public static final String GUI_ENTERCIPHERPASSWORDAGAIN="GUI_ENTERCIPHERPASSWORDAGAIN";
        public static final String GUI_NOTOKENSFOUNDWANNASELECTP12="GUI_NOTOKENSFOUNDWANNASELECTP12";
        public static final String GUI_HELP="GUI_HELP";
        public static final String GUI_CERTIFICATECANNOTBEVERIFIED="GUI_CERTIFICATECANNOTBEVERIFIED";
        public static final String GUI_DETAILSBUTTON="GUI_DETAILSBUTTON";
        public static final String GUI_YES="GUI_YES";
        public static final String GUI_NO="GUI_NO";

        public static final String ERR_CANNOTOPENFILE_FILENAME="ERR_CANNOTOPENFILE_FILENAME";
	public static final String ERR_CANCELEDBYUSER="ERR_CANCELEDBYUSER";
	public static final String ERR_CANNOTUSEPKCS12_FILENAME="ERR_CANNOTUSEPKCS12_FILENAME";
	public static final String ERR_CANNOTUSEPKCS11_FILENAME="ERR_CANNOTUSEPKCS11_FILENAME";
	public static final String ERR_CANNOTUSESYSTEMCRYPTOSTORE="ERR_CANNOTUSESYSTEMCRYPTOSTORE";
	public static final String ERR_INVALIDCERTIFICATEFILTER_FILTER="ERR_INVALIDCERTIFICATEFILTER_FILTER";
	public static final String ERR_INVALIDPARAMETERS_PARAMETERS="ERR_INVALIDPARAMETERS_PARAMETERS";
	public static final String ERR_NOFILESSELECTED="ERR_NOFILESSELECTED";
	public static final String ERR_ATTACHEDOPERATIONCANNOTBEBYHASH="ERR_ATTACHEDOPERATIONCANNOTBEBYHASH";
	public static final String ERR_INVALIDADESLEVEL_PARAMETERS="ERR_INVALIDADESLEVEL_PARAMETERS";
	public static final String ERR_INVALIDSIGNATUREOPERATION_PARAMETERS="ERR_INVALIDSIGNATUREOPERATION_PARAMETERS";
	public static final String ERR_CANNOTCREATESIGNATURE="ERR_CANNOTCREATESIGNATURE";
	public static final String ERR_CANNOTCIPHERDOCUMENT="ERR_CANNOTCIPHERDOCUMENT";
	public static final String ERR_CANNOTDECIPHERDOCUMENT="ERR_CANNOTDECIPHERDOCUMENT";
	public static final String ERR_NOCERTIFICATESFORSIGN="ERR_NOCERTIFICATESFORSIGN";
	public static final String ERR_SHOULDINSTALLJREPOLICYFILES="ERR_SHOULDINSTALLJREPOLICYFILES";
	public static final String ERR_PASSWORDSDOESNOTMATCH="ERR_PASSWORDSDOESNOTMATCH";
	public static final String ERR_BROWSERNOTFOUNDGOTOPAGE_URL="ERR_BROWSERNOTFOUNDGOTOPAGE_URL";
	public static final String ERR_BADPASSWORDORCORRUPTFILE="ERR_BADPASSWORDORCORRUPTFILE";
	public static final String ERR_CANNOTRETRIEVETIESPUBLIC="ERR_CANNOTRETRIEVETIESPUBLIC";
	public static final String ERR_CANNOTRETRIEVETIESPRIVATE="ERR_CANNOTRETRIEVETIESPRIVATE";
	public static final String ERR_INTERNALERROR="ERR_INTERNALERROR";
	public static final String ERR_SELECTEDCERTIFICATEISREVOKED="ERR_SELECTEDCERTIFICATEISREVOKED";
	public static final String ERR_CANNOTCREATETIMETSAMP="ERR_CANNOTCREATETIMETSAMP";
	public static final String ERR_CANNOTSIGNPROTECTEDPDF="ERR_CANNOTSIGNPROTECTEDPDF";
	public static final String ERR_CANNOTLOADCONFIG="ERR_CANNOTLOADCONFIG";
	public static final String ERR_CANNOTFINDTIESCARD="ERR_CANNOTFINDTIESCARD";

	//itzul daitekeen mezua: nemonikoa eta bere parametroak
	//*****************************************************************************
	public class Message
	{
		/**
		 * Arguments substituted into the text. Each must be non-null, since raw and translate call
		 * toString on every one.
		 */
		Object m_params[];		
		private String m_nemonic;
		public Message(String nemonic,Object params[])
		{
			m_nemonic = nemonic;
			m_params = params;
		}
		/**
		 * Plain id, without arguments or translation; i18nE exposes it as the error code.
		 */
		public String nemonic()
		{
			return m_nemonic;
		}
		public String raw()
		{
			// Example: id ERR_X with arguments "a" and "b" gives "ERR_X('a';'b';)"; with no
			// arguments it gives "ERR_X()".
			String msg = m_nemonic+"(";
			for (Object p: m_params)
				msg+="'"+p.toString()+"';";
			return msg+")";
		}
		public String translate()
		{
			// Falls back to the id itself when the current language has no entry, so a missing
			// translation shows the id instead of failing.
			String msg = m_translations.getProperty(m_lang+"."+m_nemonic,m_nemonic);		
			int count = 1;
			// Placeholders are numbered from 1 in argument order: the text "Cannot open {1}" with
			// argument "a.txt" becomes "Cannot open a.txt". Every occurrence of a placeholder is
			// replaced, and placeholders without a matching argument stay in the text.
			for (Object p: m_params)
				msg = msg.replace("{"+(count++)+"}",p.toString());
			return msg;
		}
		/**
		 * String concatenation and printing of a Message therefore give the translated text.
		 */
		@Override
		public String toString()
		{
			return translate();
		}
	}
    	/**
    	 * Language number shared by all Messages. translate reads it at call time, so a Message
    	 * built before setLang is rendered in the new language.
    	 */
    	public static int m_lang = 0; //hizkuntza lehenetsia
	public static Properties m_translations = null;    // lang.code -> translation

	/**
	 * Message is an inner (non-static) class, so get needs this instance as its outer object.
	 */
	private static i18n I18N = new i18n();
        
       public static void init()
       {
		// Loads only once; later calls return at once.
		if (m_translations == null)
		{
			try
			{
				byte[] data = Filesystem.readResourceContents("/resources/i18n.properties");
				m_translations = new Properties();
				m_translations.load(new ByteArrayInputStream(data));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Without translations the process ends, with exit status 1.
				System.exit(1);
			}
		}
       }
	/**
	 * The check only prints missing keys, and the language is set even when some are missing. It
	 * uses reflection over the declared fields, so new GUI_ or ERR_ constants are checked
	 * automatically.
	 */
	public static void setLang(int lang)
	{
		init();

		//comprueba que todos los mensajes tengan traduccion en el idioma
		for (Field field: i18n.class.getDeclaredFields())	            
			if (field.getName().startsWith("GUI_")||field.getName().startsWith("ERR_"))
				if (!m_translations.containsKey(lang+"."+field.getName()))
					System.err.println(lang+"."+field.getName()+" not defined");

		m_lang = lang;
	}
	public static int getLang()
	{
		init();
		return m_lang;
	}

	//*****************************************************************************
	public static Message get(String messageid)
	{
		// Each overload wraps its arguments in an array and ends in the Object[] form, which
		// builds the Message. Translations are loaded first so the Message can be rendered later.
		init();
		return get(messageid,new Object[]{});
	}

	//*****************************************************************************
	public static Message get(String messageid,Object o1)
	{
		init();
		return get(messageid,new Object[]{o1});
	}

	//*****************************************************************************
	public static Message get(String messageid,Object o1,Object o2)
	{
		init();
		return get(messageid,new Object[]{o1,o2});
	}

	//*****************************************************************************
	public static Message get(String messageid,Object o1,Object o2,Object o3)
	{
		init();
		return get(messageid,new Object[]{o1,o2,o3});
	}

	//*****************************************************************************
	public static Message get(String messageid,Object[] params)
	{
		// Passing a null array gives a Message whose raw and translate fail, since both iterate
		// over the array.
		init();
		return I18N.new Message(messageid,params);
	}
}
