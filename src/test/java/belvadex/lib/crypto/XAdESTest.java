/*
 * Tests XAdES enveloping, enveloped, countersigned and detached signatures at BES level with keys
 * from TestKeys. Each result is first validated on its own by TestChecks.checkXmlSignatures. The
 * XML is then checked by plain string or regular-expression matches on ids, URIs and Base64
 * values.
 */
package belvadex.lib.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class XAdESTest
{
	private XAdES xades(String cn) throws Exception
	{
		XAdES xades = new XAdES();
		xades.setAdESLevel(AdES.AdES_BES);
		xades.setSigningCert(TestKeys.signer(cn));
		return xades;
	}

	@Test
	public void envelopingXmlAndBinaryDataValidate() throws Exception
	{
		byte[] xml = xades("Alice").signEnveloping("<doc><a>1</a></doc>".getBytes());
		assertEquals(1, TestChecks.checkXmlSignatures(xml));
		assertTrue(new String(xml).contains("<doc><a>1</a></doc>"));
		byte[] binary = xades("Alice").signEnveloping(new byte[] { 0, 1, 2, (byte) 0xff });
		assertEquals(1, TestChecks.checkXmlSignatures(binary));
		// Binary content is carried as Base64, so the bytes 0, 1, 2 and 255 appear as AAEC/w==.
		assertTrue(new String(binary).contains("AAEC/w=="));
	}

	@Test
	public void cosignEnvelopedAddsSecondSignature() throws Exception
	{
		// cosignEnveloped also takes unsigned XML, in which case it makes the first signature.
		byte[] once = xades("Alice").cosignEnveloped("<doc><a>1</a></doc>".getBytes());
		byte[] twice = xades("Bob").cosignEnveloped(once);
		assertEquals(2, TestChecks.checkXmlSignatures(twice));
		// Each cosignature gets the next numbered Id: the second signer gets Signature-2 and the
		// third Signature-3.
		assertTrue(new String(twice).contains("Id=\"Signature-2\""));
		byte[] thrice = xades("Carol").cosignEnveloped(twice);
		assertEquals(3, TestChecks.checkXmlSignatures(thrice));
		assertTrue(new String(thrice).contains("Id=\"Signature-3\""));
	}

	@Test
	public void cosignedSignaturesProtectTheirOwnKeyInfo() throws Exception
	{
		// The setting is reset to 0 in finally, so later tests sign without it.
		belvadex.lib.Parameter.set("signature-protectkeyinfo", "1");
		try
		{
			String twice = new String(xades("Bob").cosignEnveloped(xades("Alice").cosignEnveloped("<doc/>".getBytes())));
			assertEquals(2, TestChecks.checkXmlSignatures(twice.getBytes()));
			// each reference names one KeyInfo of the whole document
			Matcher references = Pattern.compile("URI=\"#(KeyInfo[^\"]*)\"").matcher(twice);
			for (int i = 0; i < 2; i++)
			{
				assertTrue(references.find());
				assertEquals(2, twice.split("Id=\"" + references.group(1) + "\"").length);
			}
		}
		finally
		{
			belvadex.lib.Parameter.set("signature-protectkeyinfo", "0");
		}
	}

	@Test
	public void countersignCoversSignatureValue() throws Exception
	{
		byte[] signed = xades("Alice").signEnveloping("<doc/>".getBytes());
		String countersigned = new String(xades("Bob").countersignEnveloping(signed));
		assertEquals(2, TestChecks.checkXmlSignatures(countersigned.getBytes()));
		assertTrue(countersigned.contains("xades:CounterSignature"));
		// The countersignature refers to the first signature's value by DocumentSignatureValue and
		// takes the Id CounterSignature, which an element's Target attribute points at.
		assertTrue(countersigned.contains("URI=\"#DocumentSignatureValue\""));
		assertTrue(countersigned.contains("Id=\"CounterSignature\""));
		assertTrue(countersigned.contains("Target=\"#CounterSignature\""));
	}

	/**
	 * Plain XML without a XAdES signature must make countersignEnveloping throw; any exception
	 * type passes.
	 */
	@Test(expected = Exception.class)
	public void countersignNeedsXAdESDocument() throws Exception
	{
		xades("Bob").countersignEnveloping("<doc/>".getBytes());
	}

	@Test
	public void detachedCarriesDataDigest() throws Exception
	{
		// checkXmlSignatures skips the urn:dettached reference because it can't be dereferenced,
		// so the test instead looks for the Base64 SHA-1 digest of the data in the output.
		String signed = new String(xades("Alice").signDettached("data".getBytes()));
		assertEquals(1, TestChecks.checkXmlSignatures(signed.getBytes()));
		String digest = new String(belvadex.lib.utils.Base64.encode(HASH.hash("data".getBytes(), "SHA-1")));
		assertTrue(signed.contains("URI=\"urn:dettached\""));
		assertTrue(signed.contains(digest));
	}
}
