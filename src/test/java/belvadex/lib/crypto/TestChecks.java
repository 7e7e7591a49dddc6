package belvadex.lib.crypto;

import static org.junit.Assert.assertTrue;

import embed.com.lowagie.text.Document;
import embed.com.lowagie.text.Paragraph;
import embed.com.lowagie.text.pdf.AcroFields;
import embed.com.lowagie.text.pdf.PdfReader;
import embed.com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Checks of signed outputs with code other than the signer's own. */
public class TestChecks
{
	/**
	 * Validates every ds:Signature with the JDK's XML signature API, with the key of its own
	 * certificate: the signature value and each reference that can be dereferenced.
	 * Returns how many signatures there are.
	 */
	public static int checkXmlSignatures(byte[] xml) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList all = d.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (((Element) all.item(i)).hasAttribute("Id"))
				((Element) all.item(i)).setIdAttribute("Id", true);
		NodeList signatures = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < signatures.getLength(); i++)
		{
			Element signature = (Element) signatures.item(i);
			String certificate = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(certificate)));
			DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			assertTrue("signature value", xs.getSignatureValue().validate(ctx));
			for (Object r : xs.getSignedInfo().getReferences())
				if (!((Reference) r).getURI().startsWith("urn:"))
					assertTrue("reference " + ((Reference) r).getURI(), ((Reference) r).validate(ctx));
		}
		return signatures.getLength();
	}

	/** Verifies each signature field's CMS over its byte ranges; returns the signers' names. */
	public static String checkPdfSignatures(byte[] pdf) throws Exception
	{
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		String signers = "";
		for (Object name : (ArrayList<?>) fields.getSignatureNames())
		{
			assertTrue(fields.verifySignature((String) name).verify());
			signers += fields.verifySignature((String) name).getSigningCertificate().getSubjectDN() + ";";
		}
		return signers;
	}

	/** A one-page PDF; protected by a user password when one is given. */
	public static byte[] pdf(String userPassword) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		if (userPassword != null)
			writer.setEncryption(userPassword.getBytes(), "owner".getBytes(), 0, PdfWriter.STANDARD_ENCRYPTION_128);
		document.open();
		document.add(new Paragraph("Belvadex"));
		document.close();
		return out.toByteArray();
	}
}
