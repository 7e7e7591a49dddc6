/*
 * Runs CAdES and XAdES signing at levels T and C, OCSP revocation checks, a timestamped PDF and a
 * failed timestamp request against the local TSA and OCSP server that TestServer starts.
 * TestServer.signer starts that server on first use, points the timestamp and OCSP URLs at it and
 * loads keys from the PKI files the server wrote. Because of this, each test's certificates chain
 * to the server's CA, and its OCSP answers depend on which file was loaded.
 */
package belvadex.lib.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import embed.org.bouncycastle.asn1.DERObjectIdentifier;
import embed.org.bouncycastle.asn1.cms.AttributeTable;
import embed.org.bouncycastle.cms.CMSSignedData;
import embed.org.bouncycastle.cms.SignerInformation;
import embed.org.bouncycastle.tsp.TimeStampToken;

import belvadex.lib.Parameter;
import belvadex.lib.i18nE;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.Test;
import org.w3c.dom.Element;

/** Jobs that reach the TSA and the OCSP responder, here the stand-in of stubs/. */
public class ServicesTest
{
	/**
	 * The XAdES 1.2.2 namespace, used to find the CounterSignature, Include and
	 * EncapsulatedTimeStamp elements.
	 */
	static final String XADES = "http://uri.etsi.org/01903/v1.2.2#";

	/**
	 * Gives the unsigned attributes of the first signer only; the CMS built in these tests has a
	 * single signer.
	 */
	private static AttributeTable unsignedAttributes(byte[] cms) throws Exception
	{
		return ((SignerInformation) new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next()).getUnsignedAttributes();
	}

	@Test
	public void cadesLevelsTAndC() throws Exception
	{
		CAdES cades = new CAdES();
		cades.setSigningCert(TestServer.signer("signer.p12"));
		cades.setAdESLevel(AdES.AdES_T);
		byte[] t = cades.signAttached("hello".getBytes());
		cades.verifyCMS(t, null);
		AttributeTable attributes = unsignedAttributes(t);
		// OID 1.2.840.113549.1.9.16.2.14 is the signature timestamp token attribute; its first
		// value is a CMS SignedData, re-encoded and parsed back into a token.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(attributes.get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"))
				.getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
		// 1.2.3.4.1 is the policy the server's token generator is built with, so a match shows
		// that the token came from that server.
		assertEquals("1.2.3.4.1", token.getTimeStampInfo().getPolicy());

		cades.setAdESLevel(AdES.AdES_C);
		attributes = unsignedAttributes(cades.signAttached("hello".getBytes()));
		assertNotNull(attributes.get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14")));
		// At level C the timestamp remains, and the complete certificate refs (2.21) and
		// revocation refs (2.22) attributes are added.
		assertNotNull(attributes.get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.21")));
		assertNotNull(attributes.get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.22")));
	}

	@Test
	public void xadesLevelsTAndC() throws Exception
	{
		XAdES xades = new XAdES();
		xades.setSigningCert(TestServer.signer("signer.p12"));
		xades.setAdESLevel(AdES.AdES_T);
		String t = new String(xades.signEnveloping("<doc/>".getBytes()));
		assertEquals(1, TestChecks.checkXmlSignatures(t.getBytes()));
		// The embedded token is checked only by the start of its Base64 text.
		assertTrue(t.contains("<xades:EncapsulatedTimeStamp>MI"));
		xades.setAdESLevel(AdES.AdES_C);
		String c = new String(xades.signEnveloping("<doc/>".getBytes()));
		assertTrue(c.contains("<xades:EncapsulatedTimeStamp>MI"));
		// The OCSP response is referenced by its responder's name, which the server takes from its
		// responder certificate.
		assertTrue(c.contains("xades:CompleteCertificateRefs") && c.contains("<xades:ByName>O=Belvadex Test,CN=Test OCSP Responder<"));
		assertTrue(c.contains("<xades:OCSPIdentifier>"));
		// This is a plain string match, so it depends on the exact serialization, including the
		// empty-content DigestMethod element and SHA-1.
		assertTrue(c.contains("<xades:DigestAlgAndValue><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></ds:DigestMethod><ds:DigestValue>"));

		// the countersignature's timestamp is its own, over its own signature value
		xades.setAdESLevel(AdES.AdES_T);
		// Both signing calls run at level T, so the signature and its countersignature each get a
		// timestamp.
		byte[] countersigned = xades.countersignEnveloping(xades.signEnveloping("<doc/>".getBytes()));
		assertEquals(2, TestChecks.checkXmlSignatures(countersigned));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element counterSignature = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(countersigned))
				.getElementsByTagNameNS(XADES, "CounterSignature").item(0);
		Element value = (Element) counterSignature.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "SignatureValue").item(0);
		// The countersignature's Include must point, by Id, at its own SignatureValue, the first
		// one inside the CounterSignature element.
		assertEquals("#" + value.getAttribute("Id"), ((Element) counterSignature.getElementsByTagNameNS(XADES, "Include").item(0)).getAttribute("URI"));
		// The MIME decoder accepts line breaks inside the Base64 text.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(
				counterSignature.getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp").item(0).getTextContent())));
		// Recomputes the imprint: the SignatureValue element canonicalized with inclusive C14N
		// without comments, then hashed with SHA-1, must equal the digest in the token.
		byte[] c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(value);
		assertArrayEquals(HASH.hash(c14n, "SHA-1"), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void revocationStatus() throws Exception
	{
		assertEquals(CertKey.STATUS_OK, TestServer.signer("signer.p12").getRevocationStatus());
		// The server answers GOOD only for signer.p12's serial and revoked, with reason
		// keyCompromise, for revoked.p12's serial.
		assertEquals(CertKey.STATUS_REVOKED, TestServer.signer("revoked.p12").getRevocationStatus());
	}

	@Test
	public void timestampedPdf() throws Exception
	{
		PDF pdf = new PDF();
		pdf.setSigningCertificate(TestServer.signer("signer.p12"));
		byte[] signed = pdf.cosign(TestChecks.pdf(null), true);
		assertEquals("O=Belvadex Test,CN=Signer;", TestChecks.checkPdfSignatures(signed));
		// A non-null token in the field Signature1 shows that the timestamp was embedded in the
		// PDF signature.
		assertTrue(new embed.com.lowagie.text.pdf.PdfReader(signed).getAcroFields().verifySignature("Signature1").getTimeStampToken() != null);
	}

	@Test
	public void timestampWithoutServerFails() throws Exception
	{
		// The server is started first, so the URL saved here and restored in finally is the
		// server's rather than whatever was set before.
		TestServer.start();
		String url = Parameter.get("timestamp-url");
		// Nothing is expected to listen on port 1 of the loopback address, so the request fails to
		// connect.
		Parameter.set("timestamp-url", "http://127.0.0.1:1/");
		try
		{
			RFC3161.timestamp(HASH.hash("data".getBytes(), "SHA-1"));
			fail("timestamp without a server");
		}
		catch (i18nE e)
		{
			assertEquals("ERR_CANNOTCREATETIMETSAMP", e.getCode());
		}
		finally
		{
			Parameter.set("timestamp-url", url);
		}
	}
}
