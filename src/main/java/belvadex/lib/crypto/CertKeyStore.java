/*
 * Holds the active keystore with its PIN, plus a list of trusted CA certificates loaded from
 * bundled resources, and builds CertKey objects over the keystore's entries. One of the
 * useKeyStore methods must run before filterCertificates or any CertKey key lookup, because until
 * then the keystore is null. The trusted list, filled by the constructor, drives
 * getCertificationChain and the issuer search in CertKey's OCSP check.
 */
package belvadex.lib.crypto;

import embed.org.bouncycastle.jce.provider.BouncyCastleProvider;

import belvadex.lib.Tracer;
import belvadex.lib.utils.Filesystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class CertKeyStore
{
    /**
     * Package-private fields that CertKey reads directly as well as through getKeyStore and
     * getPin.
     */
    KeyStore            m_keyStore;
    ArrayList<X509Certificate> m_trustedCerts;
    String              m_pin;

    public void useKeyStore(KeyStore ks, String keyPin)
    {
        m_keyStore = ks;
        m_pin = keyPin;
    }

    /**
     * Opens the current user's Windows certificate store, which needs no stream or password. The
     * PIN is cleared, so getPin returns null.
     */
    public void useKeyStoreMSCAPI() throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("Windows-MY");
        keyStore.load(null,null);

        m_keyStore = keyStore;
        m_pin = null;
    }

    /**
     * Loads a PKCS#12 blob and keeps its password as the PIN for later private-key lookups. A null
     * pin throws before anything is loaded.
     */
    public void useKeyStorePKCS12(byte p12[], String pin) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(p12),pin.toCharArray());

        m_keyStore = keyStore;
        m_pin = pin;
    }

    /**
     * Probes a PKCS#11 library by configuring the SunPKCS11 provider with an inline configuration
     * (the "--" prefix) and requesting a PKCS11 keystore. On success the provider is removed
     * again; any failure is traced and reported as false.
     */
    public boolean isKeyStorePKCS11Available(String libPath) throws Exception
    {
        Provider pkcs11Provider = null;
        try
        {
            String pkcs11ConfigSettings = "name = SmartCard\n" + "library = " + libPath;

            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            Security.addProvider(pkcs11Provider);

            KeyStore keyStore = KeyStore.getInstance("PKCS11");
            Security.removeProvider(pkcs11Provider.getName());
            return true;
        }
        catch (Exception e)
        {
            Tracer.trace("isKeyStorePKCS11Available (" + libPath + ") failed", e);
            return false;
        }
    }

    /**
     * Unlike the probe, this leaves the configured provider registered, because the loaded
     * keystore depends on it. The PIN is used to log into the token at load time.
     */
    public void useKeyStorePKCS11(String libPath, String pin) throws Exception
    {
        String pkcs11ConfigSettings = "name = SmartCard\n" + "library = " + libPath;

        Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
        Security.addProvider(pkcs11Provider);

        KeyStore keyStore = KeyStore.getInstance("PKCS11");
        keyStore.load(null,pin.toCharArray());
        m_keyStore = keyStore;
    }

    /**
     * Wraps every alias in a CertKey and keeps those that pass the checks. With onlyForSigning, a
     * certificate outside its validity period is dropped, while a missing key usage is only
     * traced. A non-empty filter is a regular expression that must match the whole short
     * description from CertKey.describe(false), not just part of it.
     */
    public List<CertKey> filterCertificates(
            String filter, boolean onlyForSigning, boolean comesFromTrustedCA) throws Exception
    {
    	Pattern filterPattern = null;
    	if ((filter!=null) && (filter.length()>0))
    	{
			Tracer.trace("Applying filter '"+filter+"'");
    		filterPattern = Pattern.compile(filter);
    	}

        ArrayList<CertKey> list = new ArrayList<CertKey>();
        for (Enumeration<String> certs = m_keyStore.aliases(); certs.hasMoreElements();)
        {
            String alias = certs.nextElement();
            CertKey ck = new CertKey((X509Certificate)m_keyStore.getCertificate(alias), alias, this);
			String certificateDescription = ck.describe(false);
			Tracer.trace("Filtering certificate "+certificateDescription+"...");

            if (onlyForSigning)
            {
				if (ck.cert.getKeyUsage() == null)
					Tracer.trace("->certificate does not have keyusage");

                try { ck.cert.checkValidity(new GregorianCalendar().getTime()); }
                catch (Exception e)
                {
					// certificado caducado
					Tracer.trace("->certificate is outdated");
					continue;
				}
            }

			if ((filterPattern!=null) && !filterPattern.matcher(ck.describe(false)).matches())
			{
				Tracer.trace("->certificate does not match with pattern "+filter);
				continue;
			}

			Tracer.trace("->certificate added");
            list.add(ck);
        }
        return list;
    }

    /**
     * For a self-signed certificate, returns it only if it is itself in the trusted list.
     * Otherwise returns the first trusted certificate whose key verifies its signature, or null.
     */
    private X509Certificate getParentCertificate(X509Certificate cert)
	{
		if (cert.getIssuerDN().equals(cert.getSubjectDN()))
		{
			// es CA raiz
			for (X509Certificate issuer : m_trustedCerts)
				if (cert.equals(issuer)) return cert;
			return null;
		}

		for (X509Certificate issuer : m_trustedCerts)
		{
			try
			{
				cert.verify(issuer.getPublicKey());
				// el certificado padre existe y es confiable
				return issuer;
			}
			catch (Exception e) { ; }
		}
		return null;
	}

    /**
     * Climbs through getParentCertificate until a trusted self-signed root returns itself. For
     * leaf L issued by I, which is issued by root R, it adds I, then R, then stops, giving [I, R];
     * the starting certificate is never included. Any missing link yields an empty array, and so
     * does a starting certificate that is itself a trusted root.
     */
    public Certificate[] getCertificationChain(CertKey ck) throws Exception
	{
		ArrayList<Certificate> chain = new ArrayList<Certificate>();
		X509Certificate cert = ck.cert, lastCert;
		do
		{
			lastCert = cert;
			cert = getParentCertificate(cert);
			if (null==cert) return new Certificate[0];

			if (cert==lastCert) break;
            chain.add(cert);
		}
        while (true);

		return chain.toArray(new Certificate[chain.size()]);
	}

    /**
     * Returns a new char array on each call, or null when no PIN is set.
     */
    public char[] getPin() {
        if (m_pin==null) return null;
        return m_pin.toCharArray();
    }

    /**
     * Registers the BC provider that HASH, CertKey and PDF request by name, then loads each CA
     * named in ca.properties from /resources/ca/. The first failure stops loading but keeps the
     * certificates read so far. The list is created before anything can fail, so it is never null.
     */
    public CertKeyStore()
    {
        Security.addProvider(new BouncyCastleProvider());
        try
        {
            m_trustedCerts = new ArrayList<X509Certificate>();
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509","BC");

            Properties p = new Properties();
            p.load(new ByteArrayInputStream(Filesystem.readResourceContents("/resources/ca.properties")));
            for (Enumeration<Object> keys = p.keys(); keys.hasMoreElements();)
            {
                String key = (String)keys.nextElement();
                String resourceName = "/resources/ca/" + p.getProperty(key);

                X509Certificate x509certificate = (X509Certificate)
                                certificateFactory.generateCertificate(
                                new ByteArrayInputStream(Filesystem.readResourceContents(resourceName)));
                Tracer.trace("Loaded CA certificate " + x509certificate.getSubjectDN());
                m_trustedCerts.add(x509certificate);
            }
        }
        catch (Exception e) { Tracer.trace("TrustedPath exception", e); }
    }

}
