/*
 * Builds throw-away RSA signing identities for tests. keyStore makes a 2048-bit key and a
 * self-signed certificate for a name and stores both under the alias signer with PIN 1234. signer
 * loads such a store through CertKeyStore, the way the program selects keys, and p12File writes
 * one to a temporary file.
 */
package belvadex.lib.crypto;

import embed.org.bouncycastle.jce.provider.BouncyCastleProvider;
import embed.org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/** Self-signed signing keys made by the tests, as PKCS#12 key stores. */
public class TestKeys
{
	public static final String PIN = "1234";

	public static KeyStore keyStore(String cn) throws Exception
	{
		// The certificate generator signs with the "BC" provider, so BouncyCastle must be
		// registered; adding it again on later calls has no effect.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=" + cn);
		// nanoTime gives serials that differ from call to call within one run.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		// The certificate is valid from one hour back to one day ahead; starting in the past keeps
		// a small clock difference from making a new certificate not yet valid.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate cert = gen.generate(kp.getPrivate(), "BC");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), PIN.toCharArray(), new Certificate[] { cert });
		return ks;
	}

	/** The signing certificate and key of a new key store, as the programs select it. */
	public static CertKey signer(String cn) throws Exception
	{
		CertKeyStore cks = new CertKeyStore();
		cks.useKeyStore(keyStore(cn), PIN);
		// Takes the first entry the filter returns; the store holds just one key.
		return cks.filterCertificates(null, true, true).get(0);
	}

	/** A new key store written to a .p12 file. */
	public static String p12File(String cn) throws Exception
	{
		File f = File.createTempFile("signer", ".p12");
		FileOutputStream out = new FileOutputStream(f);
		keyStore(cn).store(out, PIN.toCharArray());
		out.close();
		return f.getPath();
	}
}
