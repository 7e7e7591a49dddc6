/*
 * Holds process-wide settings as string key/value pairs in one lazily created instance. The first
 * call to get or set builds that instance, whose constructor fills in the defaults. Later set
 * calls overwrite values, and every caller sees the change because all access goes through the
 * same Properties object. Keys are the string constants declared here, grouped for timestamping,
 * signature policy, PDF signature placement, hash names and UI options.
 */
package belvadex.lib;

import java.util.Properties;

/**
 *	Az proceso globaleko parametroak lortzeko eta esleitzeko klasea
 */
//*******************************************************************
public class Parameter 
{
       //programaren bertsioa
       public static final String VERSION = "0.1.1";
       
	//parametro gakoak
	//***************************************************************
	public static final String TIMESTAMP_URL		="timestamp-url";
	public static final String TIMESTAMP_POLICYOID		="timestamp-policyoid";
	public static final String TIMESTAMP_HASHALGO		="timestamp-hashalgo";
	public static final String SIGNATURE_HASHALGO		="signature-hashalgo";
	public static final String SIGNATURE_SIGNERROLE		="signature-signerrole";
	public static final String SIGNATURE_PROTECTKEYINFO	="signature-protectkeyinfo";
	public static final String ADES_ADD_POLICY		="ades-add-policy";
	/**
	 * The CAdES and XAdES policy keys get no default in the constructor, so get returns null for
	 * them until set is called.
	 */
	public static final String CADES_SIGNATURE_POLICY_OID			= "cades-signature-policy-oid";
	public static final String CADES_SIGNATURE_POLICY_HASH			= "cades-signature-policy-hash";
	public static final String CADES_SIGNATURE_POLICY_HASHALGO		= "cades-signature-policy-hashalgo";
	public static final String XADES_SIGNATURE_POLICY_ID_IDENTIFIER		= "xades-signature-policy-id-identifier";
	public static final String XADES_SIGNATURE_POLICY_ID_DESCRIPTION	= "xades-signature-policy-id-description";
	public static final String XADES_SIGNATURE_POLICY_HASH			= "xades-signature-policy-hash";
	public static final String XADES_SIGNATURE_POLICY_HASHALGO		= "xades-signature-policy-hashalgo";
	public static final String XADES_SIGNATURE_POLICY_QUALIFIER_URI		= "xades-signature-policy-qualifier-uri";
	public static final String SIGNATURE_CANONIZEXMLWITHCOMMENTS = "signature-canonizexmlwithcomments";

	/**
	 * The four PDF coordinates are stored as text. With the defaults the lower-left corner is
	 * (100,100) and the upper-right is (200,200), giving a 100 by 100 box on page 1.
	 */
	public static final String PDF_SIGNATURE_LLX		="pdf-signature-llx";
	public static final String PDF_SIGNATURE_LLY		="pdf-signature-lly";
	public static final String PDF_SIGNATURE_URX		="pdf-signature-urx";
	public static final String PDF_SIGNATURE_URY		="pdf-signature-ury";
	public static final String PDF_SIGNATURE_PAGE		="pdf-signature-page";
	public static final String PDF_SIGNATURE_REASON		="pdf-signature-reason";
	public static final String PDF_SIGNATURE_LOCATION 	="pdf-signature-location";
	public static final String VA_UNIVERSAL_OCSP_URL 	="va-universal-ocsp-url";

	//hash algoritmoak
	//**************************************************************
	public static final String HASH_SHA1 = "SHA-1";
	/**
	 * Hash names are plain algorithm strings; the constructor writes the literal "SHA-1", which is
	 * the same text as HASH_SHA1.
	 */
	public static final String HASH_SHA256 = "SHA-256";
	public static final String HASH_SHA512 = "SHA-512";
	
	//ui aukerak
	public static final String OPTION_WAITPROGRESSDIALOG = "option-waitprogressdialog";
	/**
	 * The option keys have no default, so get returns null for them until set.
	 */
	public static final String OPTION_ALERTNOTVERIFICABLEDOCUMENT = "option-alertnotverificabledocument";
	/**
	 * The default value is a semicolon-separated list holding one Windows library name and one
	 * Unix shared-object path.
	 */
	public static final String PKCS11_LIBRARYLIST = "pkcs11-lib-list";
	
	//***************************************************************
	public static Parameter m_gp = null;//singleton

	/**
	 * Backing store for all values; Properties.getProperty returns null for a key that was never
	 * set.
	 */
	Properties m_p = new Properties();

	/**							
	 *	Parametroen balio lehenetsiak ezartzen ditu
	 */
	//***************************************************************
	protected Parameter()
	{
		// Flags such as SIGNATURE_PROTECTKEYINFO use "0" as text, and the empty strings make these
		// keys present but blank, so get returns "" rather than null for them.
		m_p.setProperty(PDF_SIGNATURE_LLX,	"100");			
		m_p.setProperty(PDF_SIGNATURE_LLY,	"100");			
		m_p.setProperty(PDF_SIGNATURE_URX,	"200");			
		m_p.setProperty(PDF_SIGNATURE_URY,	"200");			
		m_p.setProperty(PDF_SIGNATURE_PAGE,	"1");			
		m_p.setProperty(PDF_SIGNATURE_REASON,		"");
		m_p.setProperty(PDF_SIGNATURE_LOCATION,		"");
		m_p.setProperty(TIMESTAMP_HASHALGO,		"SHA-1");
		m_p.setProperty(TIMESTAMP_POLICYOID,		"");
		m_p.setProperty(SIGNATURE_HASHALGO,		"SHA-1");
		m_p.setProperty(TIMESTAMP_URL,  		"http://ocsp.example:8093/");
		m_p.setProperty(VA_UNIVERSAL_OCSP_URL,  "http://ocsp.example:8094");
		m_p.setProperty(ADES_ADD_POLICY,		"");
		m_p.setProperty(SIGNATURE_SIGNERROLE,		"");
		m_p.setProperty(SIGNATURE_PROTECTKEYINFO,	"0");
		m_p.setProperty(SIGNATURE_CANONIZEXMLWITHCOMMENTS,"0");
		m_p.setProperty(PKCS11_LIBRARYLIST,	"UsrPkcs11.dll;/usr/lib/opensc-pkcs11.so");
	}
	
	/**							
	 *	Singleton-a lortzeko prozedura
	 */
	//***************************************************************
	private static Parameter singleton()
	{
		// Creates the instance on first use, so the defaults exist before any get or set reads or
		// writes a value.
		if (m_gp == null)
			m_gp = new Parameter();
		return m_gp;
	}

	/**							
	 *	Parametroa lortzeko prozedura
	 */
	//***************************************************************
	public static String get(String parameterKey)
	{
		// Returns null for an unknown key. Values are always Strings, so callers parse numbers
		// such as the PDF coordinates themselves.
		return singleton().m_p.getProperty(parameterKey);
	}
	
	/**							
	 *	Parametroak esleitzeko prozedurak
	 */
	//***************************************************************
	public static void set(String parameterKey, String value)
	{
		// Properties is Hashtable-backed and rejects a null key or value with
		// NullPointerException. A set before any get still creates the instance first, so the
		// defaults for other keys stay in place.
		singleton().m_p.setProperty(parameterKey,value);
	}
}
