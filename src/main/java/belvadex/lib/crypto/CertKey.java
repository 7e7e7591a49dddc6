/*
 * Wraps one certificate from a CertKeyStore together with its alias, and gives access to its
 * private key, descriptive fields and an OCSP revocation check. The OCSP path runs
 * buildOCSPRequest, which builds the CertID from getIssuerNameHash, getIssuerPublicKeyHash and the
 * serial number. The request is posted to the URL in the va-universal-ocsp-url parameter, and the
 * reply goes to checkOCSP. checkOCSP accepts it only if the nonce matches and the key from
 * getResponderKey verifies its signature. The owning store supplies the keystore, the PIN and the
 * trusted CA list that key lookup and the issuer search depend on.
 */
package belvadex.lib.crypto;

import embed.org.bouncycastle.asn1.ASN1InputStream;
import embed.org.bouncycastle.asn1.ASN1Sequence;
import embed.org.bouncycastle.asn1.DERInteger;
import embed.org.bouncycastle.asn1.DERNull;
import embed.org.bouncycastle.asn1.DERObject;
import embed.org.bouncycastle.asn1.DERObjectIdentifier;
import embed.org.bouncycastle.asn1.DEROctetString;
import embed.org.bouncycastle.asn1.DERSequence;
import embed.org.bouncycastle.asn1.DERSet;
import embed.org.bouncycastle.asn1.DERString;
import embed.org.bouncycastle.asn1.ess.OtherCertID;
import embed.org.bouncycastle.asn1.ocsp.CertID;
import embed.org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import embed.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import embed.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import embed.org.bouncycastle.asn1.x509.GeneralName;
import embed.org.bouncycastle.asn1.x509.GeneralNames;
import embed.org.bouncycastle.asn1.x509.IssuerSerial;
import embed.org.bouncycastle.asn1.x509.X509Extension;
import embed.org.bouncycastle.asn1.x509.X509Extensions;
import embed.org.bouncycastle.asn1.x509.X509Name;
import embed.org.bouncycastle.jce.PrincipalUtil;
import embed.org.bouncycastle.jce.X509Principal;
import embed.org.bouncycastle.ocsp.BasicOCSPResp;
import embed.org.bouncycastle.ocsp.CertificateID;
import embed.org.bouncycastle.ocsp.CertificateStatus;
import embed.org.bouncycastle.ocsp.OCSPReq;
import embed.org.bouncycastle.ocsp.OCSPReqGenerator;
import embed.org.bouncycastle.ocsp.OCSPResp;
import embed.org.bouncycastle.ocsp.OCSPRespStatus;
import embed.org.bouncycastle.ocsp.RevokedStatus;
import embed.org.bouncycastle.ocsp.SingleResp;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import sun.security.x509.CertificatePoliciesExtension;
import sun.security.x509.PolicyInformation;
import sun.security.x509.X509CertImpl;

public class CertKey
{
	public X509Certificate 	cert;
	public String alias;
	/**
	 * Back-reference to the owning store; getPrivateKey, getKeyStore, getCertificationChain and
	 * getResponderKey read its keystore, PIN or trusted list, so it must not be null for those
	 * calls.
	 */
	public CertKeyStore certKeyStore;

    /**
     * Revocation results returned by getRevocationStatus and turned into text by describe.
     */
    public static final int STATUS_OK               = 0;
    public static final int STATUS_REVOKED          = 1;
    public static final int STATUS_UNKNOWN          = 2;

	public CertKey(X509Certificate certificate, String keyAlias, CertKeyStore store)
	{
		this.cert = certificate;
		this.alias = keyAlias;
        this.certKeyStore = store;
	}
	/**
	 * Joins the policy OIDs of the certificate-policies extension with commas, in extension order,
	 * so two policies give "<oid1>,<oid2>". It returns an empty string when the extension is
	 * absent or anything fails, because the whole body sits inside the catch.
	 */
	public String getCertificatePolicyOIDs()
	{
		try
		{
			CertificatePoliciesExtension polExtension =
			    X509CertImpl.toImpl(cert).getCertificatePoliciesExtension();
			List<PolicyInformation> certPolicies =
			    (List<PolicyInformation>)polExtension.get(CertificatePoliciesExtension.POLICIES);

			String policies = "";
			for (int i = 0; i < certPolicies.size(); i++) {
				if (policies.length()>0) policies += ",";
				policies += certPolicies.get(i).getPolicyIdentifier().
						getIdentifier().toString();
			}
			return policies;
		}
		catch (Exception e) { return ""; }
	}

	/**
	 * Looks the key up under this alias with the store's PIN, which is null for the Windows store.
	 * A null result becomes an exception naming the keystore provider, so callers never receive
	 * null.
	 */
	public PrivateKey getPrivateKey() throws Exception
	{
		PrivateKey pvk = (PrivateKey)certKeyStore.m_keyStore.getKey(this.alias,certKeyStore.getPin());
		if (null==pvk)
			throw new Exception("Private key in keystore "+certKeyStore.m_keyStore.getProvider().getName()+
					" for alias "+this.alias+" is null");

		return pvk;
	}

	/**
	 * Full mode builds a multi-line report and contacts the OCSP responder, so it can be slow.
	 * Short mode is one line, issuer:<dn>/subject:<dn>/polices:<oids>.
	 * CertKeyStore.filterCertificates matches its regex against that line, so changing this format
	 * changes which certificates a filter selects.
	 */
	public String describe(boolean full)
	{
		if (full)
		{
            int revocationStatus=STATUS_UNKNOWN;
            // Any failure of the network check or of parsing the response leaves the status at
            // UNKNOWN instead of aborting the description.
            try { revocationStatus = this.getRevocationStatus(); } catch (Exception forget) {}

            String revocationStatusString = "?" ;
            if (revocationStatus == STATUS_OK)      revocationStatusString = "OK";
            if (revocationStatus == STATUS_REVOKED) revocationStatusString = "REVOKED";
            if (revocationStatus == STATUS_UNKNOWN) revocationStatusString = "UNKNOWN";

            return "Issuer: " + cert.getIssuerX500Principal().getName(X500Principal.RFC1779) + "\n" +
				"Serial number: " + cert.getSerialNumber().toString() + "\n" +
				"Subject: " + cert.getSubjectX500Principal().getName(X500Principal.RFC1779) + "\n" +
				"Polices: " + getCertificatePolicyOIDs() + "\n" +
				"Not before: " + cert.getNotBefore() + "\n" +
				"Not after: " + cert.getNotAfter() + "\n" +
                "OCSP Status in " + Parameter.get("va-universal-ocsp-url") +
                        ": " + revocationStatusString + "\n";
		}
		else
		{
			return "issuer:"+cert.getIssuerX500Principal().getName(X500Principal.RFC1779)+"/"+
			       "subject:"+cert.getSubjectX500Principal().getName(X500Principal.RFC1779)+"/"+
			       "polices:"+getCertificatePolicyOIDs();
		}
	}

	/**
	 * SHA-1 over the DER-encoded issuer name, taken from this certificate's own issuer field, used
	 * as the issuer-name hash of the OCSP CertID. It needs the BC provider that the CertKeyStore
	 * constructor registers.
	 */
	public byte[] getIssuerNameHash() throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-1", "BC");
		X509Principal issuerName = PrincipalUtil.getIssuerX509Principal(this.cert);
		digest.update(issuerName.getEncoded());
		return digest.digest();
	}

    /**
     * Instead of hashing the issuer's key, this takes the key identifier from this certificate's
     * Authority Key Identifier extension. getExtensionValue returns the value wrapped in an OCTET
     * STRING, so it is parsed twice: first the wrapper, then the inner sequence. A certificate
     * without the extension passes null to the stream constructor, and the call throws.
     */
    public byte[] getIssuerPublicKeyHash() throws Exception
	{
		byte[] authorityKeyIdentifierExtension = cert.getExtensionValue("2.5.29.35");
		ASN1InputStream oct = new ASN1InputStream(
		    new ByteArrayInputStream(authorityKeyIdentifierExtension));
		DEROctetString dos = (DEROctetString)oct.readObject();
		AuthorityKeyIdentifier keyId = new AuthorityKeyIdentifier(
	        (ASN1Sequence) new ASN1InputStream(
	        new ByteArrayInputStream(dos.getOctets())).readObject());
		return keyId.getKeyIdentifier();
    }

    /**
     * Builds an OtherCertID from a SHA-1 hash of the whole encoded certificate plus the issuer
     * name and serial number; the algorithm identifier declares that SHA-1 hash.
     */
    public OtherCertID getOtherCertID() throws Exception
	{
		AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(
		    new DERObjectIdentifier("1.3.14.3.2.26"), new DERNull());

        GeneralNames gn = new GeneralNames(new GeneralName(
		    new X509Name(cert.getIssuerX500Principal().getName(X500Principal.RFC1779))));
		IssuerSerial is = new IssuerSerial(
		    gn, new DERInteger(cert.getSerialNumber()));
		return new OtherCertID(hashAlg, HASH.hash(cert.getEncoded(),"SHA-1"), is);
	}

	/**
	 * Hexadecimal, lower case, with no leading zeros: a serial of 255 gives "ff".
	 */
	public String getSerialNumber()
	{
		return this.cert.getSerialNumber().toString(16);
	}

	/**
	 * Walks the DER subject name as a sequence of sets of (OID, value) pairs and returns the
	 * string value of the first attribute whose OID is the common-name OID. It returns null if
	 * there is no such attribute, if the value is not a string type, or if parsing throws.
	 */
	public String getCN()
	{
		String CN_OID = "2.5.4.3";
		try
		{
			ASN1InputStream asn1Stream = new ASN1InputStream(cert.getSubjectX500Principal().getEncoded());
			DERObject parent = asn1Stream.readObject();

			String cn = null;
			for (int i=0; i<((DERSequence)parent).size(); i++)
			{
				DERObject dnComponent = ((DERSequence)parent).getObjectAt(i).getDERObject();

				// Entries that are not sets are skipped rather than treated as errors.
				if (!(dnComponent instanceof DERSet)) continue;

				for (int j=0; j<((DERSet)dnComponent).size(); j++)
				{
					DERSequence grandChild = (DERSequence)
						((DERSet)dnComponent).getObjectAt(j).getDERObject();

					if ((grandChild.getObjectAt(0) != null)  &&
					    (grandChild.getObjectAt(0).getDERObject() instanceof DERObjectIdentifier))
					{
						DERObjectIdentifier componentId = (DERObjectIdentifier)
						   grandChild.getObjectAt(0).getDERObject();
						if (!CN_OID.equals(componentId.getId())) continue;

						if ((grandChild.getObjectAt(1)!=null) &&
						    (grandChild.getObjectAt(1).getDERObject() instanceof DERString))
						{
							cn = ((DERString)(grandChild.getObjectAt(1).getDERObject())).getString();
							return cn;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) { return null; }
	}

	public KeyStore getKeyStore()
	{
		return certKeyStore.m_keyStore;
	}

	public Certificate[] getCertificationChain() throws Exception
	{
		return certKeyStore.getCertificationChain(this);
	}

    /**
     * Each call builds a fresh request with a new nonce, posts it and classifies the reply.
     * Network and parse errors propagate to the caller.
     */
    public int getRevocationStatus() throws Exception
    {
        OCSPReq ocspReq = buildOCSPRequest();
        return checkOCSP(ocspReq, new OCSPResp(Utils.postHttp(
                        Parameter.get("va-universal-ocsp-url"),
                        "application/ocsp-request",
                        "application/ocsp-response",
                        ocspReq.getEncoded())));
    }

    /**
     * Returns the responder's raw reply without the nonce, signature or status checks that
     * checkOCSP applies.
     */
    public OCSPResp getOCSPResp() throws Exception
	{
		return new OCSPResp(
		    Utils.postHttp( Parameter.get("va-universal-ocsp-url"),
                            "application/ocsp-request",
                            "application/ocsp-response",
                            buildOCSPRequest().getEncoded()) );
	}

    /**
     * Builds a request for a single certificate whose CertID combines the two issuer hashes with
     * this certificate's serial number.
     */
    private OCSPReq buildOCSPRequest() throws Exception
	{
		AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(
		    new DERObjectIdentifier("1.3.14.3.2.26"), new DERNull());

		CertificateID id = new CertificateID(
		    new CertID( hashAlg,
                        new DEROctetString(getIssuerNameHash()),
                        new DEROctetString(getIssuerPublicKeyHash()),
                        new DERInteger(cert.getSerialNumber())));
		OCSPReqGenerator gen = new OCSPReqGenerator();
		gen.addRequest(id);

		// The nonce is the current time in milliseconds; checkOCSP requires the response to carry
		// the same extension bytes.
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();

		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		values.add(new X509Extension(false,
			new DEROctetString(nonce.toByteArray()) ));
		gen.setRequestExtensions(new X509Extensions(oids,values));

		return gen.generate();
	}

	/**
	 * Looks for the issuer among the trusted CAs, followed by this alias's keystore chain, by
	 * testing whether each candidate's key verifies this certificate. If several do, the last one
	 * in that order is kept.
	 */
	private PublicKey getResponderKey(BasicOCSPResp brep) throws Exception
	{
		// The issuer of the certificate is looked for in the trusted CAs and the key store's chain
		X509Certificate issuer = null;
		ArrayList<Certificate> candidates = new ArrayList<Certificate>(certKeyStore.m_trustedCerts);
		Certificate[] chain = certKeyStore.m_keyStore.getCertificateChain(alias);
		if (chain != null) candidates.addAll(Arrays.asList(chain));
		for (Certificate candidate : candidates)
		{
			try { cert.verify(candidate.getPublicKey()); issuer = (X509Certificate)candidate; }
			catch (Exception notTheIssuer) {}
		}
		if (issuer == null)
			throw new Exception("Issuer certificate of " + getCN() + " not found");

		// The responder is the issuer itself, or a responder certified by the issuer for OCSP signing
		X509Certificate[] responders = brep.getCerts("BC");
		// Only the first certificate carried in the response is examined; an empty list falls back
		// to the issuer's key.
		if (responders.length == 0 || responders[0].equals(issuer))
			return issuer.getPublicKey();
		// verify, checkValidity and the usage test each throw on failure. The exception propagates
		// through checkOCSP and getRevocationStatus instead of yielding UNKNOWN; describe catches
		// it.
		responders[0].verify(issuer.getPublicKey());
		responders[0].checkValidity();
		if (responders[0].getExtendedKeyUsage() == null || !responders[0].getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.9"))
			throw new Exception("OCSP responder " + responders[0].getSubjectDN() + " is not authorized");
		return responders[0].getPublicKey();
	}

	/**
	 * A response status other than SUCCESSFUL gives UNKNOWN before the response body is read.
	 */
	private int checkOCSP(OCSPReq req, OCSPResp resp) throws Exception
	{
		Tracer.trace(getCN() + " OCSPResponseStatus is " + resp.getStatus());
		if (OCSPRespStatus.SUCCESSFUL!=resp.getStatus())
            return STATUS_UNKNOWN;

		BasicOCSPResp brep = (BasicOCSPResp)resp.getResponseObject();
		// The response counts only when it answers this request and the responder signed it
		String nonce = OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId();
		// The nonce comparison runs first, so the responder-key search and the signature check
		// happen only for replies that carry this request's nonce.
		if (!Arrays.equals(req.getExtensionValue(nonce), brep.getExtensionValue(nonce)) || !brep.verify(getResponderKey(brep), "BC"))
		{
			Tracer.trace(getCN() + " OCSP response does not answer the request or is not signed by its responder");
			return STATUS_UNKNOWN;
		}
		SingleResp[] singleResp = brep.getResponses();
		// The first single response that is not GOOD decides the result: REVOKED for a revocation,
		// UNKNOWN for anything else. STATUS_OK needs every entry to be GOOD; an empty list also
		// yields STATUS_OK.
		for (SingleResp bresp : singleResp)
		{
			if (bresp.getCertStatus() != CertificateStatus.GOOD)
            {
                if (bresp.getCertStatus() instanceof RevokedStatus )
                    return STATUS_REVOKED;
                else
                {
                    Tracer.trace(getCN() + " CertificateStatus is " +
                                bresp.getCertStatus().toString());
                    return STATUS_UNKNOWN;
                }
            }
			else
	    		Tracer.trace(getCN() + " CertificateStatus is GOOD");
		}
		return STATUS_OK;
	}
}
