/*
 * Adds a CAdES signature to a PDF as an incremental update, using the CertKey passed to
 * setSigningCertificate, which must be called first. Page, rectangle, reason, location and hash
 * algorithm come from Parameter values. The PDF library reserves space and supplies the byte
 * ranges to sign, CAdES signs their digest, and the result is written into the reserved space.
 */
package belvadex.lib.crypto;

import embed.com.lowagie.text.Rectangle;
import embed.com.lowagie.text.exceptions.BadPasswordException;
import embed.com.lowagie.text.pdf.PdfDate;
import embed.com.lowagie.text.pdf.PdfDictionary;
import embed.com.lowagie.text.pdf.PdfName;
import embed.com.lowagie.text.pdf.PdfReader;
import embed.com.lowagie.text.pdf.PdfSignatureAppearance;
import embed.com.lowagie.text.pdf.PdfStamper;
import embed.com.lowagie.text.pdf.PdfString;

import belvadex.lib.Parameter;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PDF
{
	CertKey m_ck;

	public void setSigningCertificate(CertKey ck)
	{
		m_ck = ck;
	}

	public byte[] cosign(byte[] docToSign, boolean timeStamped) throws Exception
	{
		try
		{
			byte[] output = null;
			PdfReader reader = new PdfReader(docToSign);
			ByteArrayOutputStream outt = new ByteArrayOutputStream();
			// Append mode keeps the document's existing revisions and signatures, which is what
			// allows co-signing.
			PdfStamper stp = PdfStamper.createSignature(reader, outt, '\0', null, true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			sap.setCrypto(m_ck.getPrivateKey(), new Certificate[] {m_ck.cert}, null,
					PdfSignatureAppearance.SELF_SIGNED);

			// A page setting of 0 means the last page: in a 5-page document the signature goes on
			// page 5.
			int pageNumber = Integer.parseInt(Parameter.get("pdf-signature-page"));
			if (pageNumber == 0)
				pageNumber = reader.getNumberOfPages();

			sap.setVisibleSignature(new Rectangle(
					Float.parseFloat(Parameter.get("pdf-signature-llx")),
					Float.parseFloat(Parameter.get("pdf-signature-lly")),
					Float.parseFloat(Parameter.get("pdf-signature-urx")),
					Float.parseFloat(Parameter.get("pdf-signature-ury"))), 
					pageNumber, null);

			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.TYPE, PdfName.SIG);
			dic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
			dic.put(PdfName.SUBFILTER, new PdfName("adbe.pkcs7.detached"));
			dic.put(PdfName.M, new PdfDate(cal));
			dic.put(PdfName.NAME, new PdfString(m_ck.getCN(), "PDF"));

			String pdf_signature_reason = Parameter.get("pdf-signature-reason");
			String pdf_signature_location = Parameter.get("pdf-signature-location");
			// An empty reason or location is left out of both the appearance and the signature
			// dictionary.
			if (pdf_signature_reason.length() > 0)
			{
				sap.setReason(pdf_signature_reason);
				dic.put(PdfName.REASON, new PdfString(pdf_signature_reason));
			}
			if (pdf_signature_location.length() > 0)
			{
				sap.setLocation(pdf_signature_location);
				dic.put(PdfName.LOCATION, new PdfString(pdf_signature_location));
			}
			sap.setSignDate(cal);

			sap.setCryptoDictionary(dic);

			HashMap exc = new HashMap();
			// Space reserved for the signature in bytes. Because it is written as hex, the
			// placeholder is 2 * 25858 + 2 = 51718 characters, the extra two being the hex string
			// delimiters.
			int reservedSpace = 25858;
			exc.put(PdfName.CONTENTS, ((reservedSpace * 2) + 2));
			sap.preClose(exc);

			CAdES cades = new CAdES();
			cades.setAdESLevel(timeStamped ? AdES.AdES_T : AdES.AdES_BES);

			cades.setSigningCert(m_ck);
			MessageDigest digest = MessageDigest.getInstance(Parameter.get("signature-hashalgo"), "BC");
			// The digest covers every byte of the output except the reserved placeholder.
			byte[] data = digest.digest(
                Utils.streamToByteArray(sap.getRangeStream()));


			byte ssig[] = cades.signHashDettached(data);
			if (ssig==null)
				return null;

			// The signature is zero-padded to exactly the reserved size; a signature longer than
			// the reservation makes arraycopy throw.
			byte[] outc = new byte[reservedSpace];
			System.arraycopy(ssig, 0, outc, 0, ssig.length);

			PdfDictionary dic2 = new PdfDictionary();
			dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));

			sap.close(dic2);
			output = outt.toByteArray();
			outt.close();
			
			return output;
		}
		catch (BadPasswordException bpe)
		{
			// A password-protected PDF is reported as a localized error message.
			throw new i18nE(i18n.get("ERR_CANNOTSIGNPROTECTEDPDF"));
		}
	}

}
