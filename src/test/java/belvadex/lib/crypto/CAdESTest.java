/*
 * Tests CAdES and PDF signing with keys from TestKeys, so these tests need no network service.
 * Each test gets its signer through cades(), which sets the BES level and a new self-signed
 * certificate for the given name. Results are checked with the class's own verifyCMS and
 * dumpSignatures, or with TestChecks for PDF. Parameter settings that a test changes are reset in
 * finally blocks, so later tests start from the same settings.
 */
package belvadex.lib.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import embed.org.bouncycastle.asn1.esf.SignaturePolicyId;
import embed.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import embed.org.bouncycastle.cms.CMSSignedData;
import embed.org.bouncycastle.cms.SignerInformation;

import belvadex.lib.Parameter;

import org.junit.Test;

public class CAdESTest
{
	/**
	 * Every call makes a new RSA key pair and certificate, so two cades("Bob") calls sign with
	 * different keys; the tests compare only subject names.
	 */
	private CAdES cades(String cn) throws Exception
	{
		CAdES cades = new CAdES();
		cades.setAdESLevel(AdES.AdES_BES);
		cades.setSigningCert(TestKeys.signer(cn));
		return cades;
	}

	@Test
	public void signAttachedVerifies() throws Exception
	{
		CAdES cades = cades("Alice");
		byte[] cms = cades.signAttached("hello".getBytes());
		cades.verifyCMS(cms, null);
		assertTrue(cades.dumpSignatures(cms).contains("CN=Alice"));
	}

	@Test
	public void cosignAndCountersignNameBothSigners() throws Exception
	{
		byte[] cms = cades("Alice").signAttached("hello".getBytes());
		byte[] cosigned = cades("Bob").cosignAttached(cms);
		cades("Bob").verifyCMS(cosigned, null);
		String dump = cades("Bob").dumpSignatures(cosigned);
		// A countersigner is reported on its signer's line, as the last check in this test shows,
		// so two lines here mean two signers side by side.
		assertEquals(2, dump.split("\n").length);
		assertTrue(dump.contains("CN=Alice") && dump.contains("CN=Bob"));

		// This countersigns the original cms, not the cosigned one, so the result holds only
		// Alice's signature with Carol's under it.
		byte[] countersigned = cades("Carol").countersignAttached(cms);
		cades("Carol").verifyCMS(countersigned, null);
		// matches needs the whole string to fit the pattern, so this asserts the exact dump,
		// including the two spaces and the final newline; the text holds no regex metacharacters.
		assertTrue(cades("Carol").dumpSignatures(countersigned).matches("signed by: CN=Alice  counterSigned by: CN=Carol\n"));
	}

	@Test
	public void policyHashIsTheConfiguredDigest() throws Exception
	{
		byte[] digest = HASH.hash("policy".getBytes(), "SHA-1");
		Parameter.set("ades-add-policy", "1");
		Parameter.set("cades-signature-policy-oid", "1.2.3.4.5");
		// The policy hash is configured as Base64 text, and the test expects the decoded 20-byte
		// SHA-1 digest back in the signed attribute.
		Parameter.set("cades-signature-policy-hash", new String(belvadex.lib.utils.Base64.encode(digest)));
		Parameter.set("cades-signature-policy-hashalgo", "SHA-1");
		byte[] cms;
		try
		{
			cms = cades("Alice").signAttached("hello".getBytes());
		}
		finally
		{
			// Only ades-add-policy is cleared; the oid, hash and algorithm settings remain set
			// after this test.
			Parameter.set("ades-add-policy", "");
		}
		SignerInformation si = (SignerInformation) new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next();
		// Takes the first value of the first signer's sigPolicyId signed attribute and reads it as
		// a SignaturePolicyId, which holds the policy hash.
		SignaturePolicyId policy = SignaturePolicyId.getInstance(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_sigPolicyId).getAttrValues().getObjectAt(0));
		assertArrayEquals(digest, policy.getSigPolicyHash().getHashValue().getOctets());
	}

	@Test
	public void detachedHashSignatureChecksTheData() throws Exception
	{
		CAdES cades = cades("Alice");
		cades.setAdESLevel(AdES.AdES_NONE);
		// Only the digest of "data" is signed, so the CMS holds no content and verifyCMS must be
		// given the data to check against.
		byte[] cms = cades.signHashDettached(HASH.hash("data".getBytes(), "SHA-1"));
		cades.verifyCMS(cms, "data".getBytes());
		try
		{
			cades.verifyCMS(cms, "other".getBytes());
			fail("other data verified");
		}
		catch (Exception expected)
		{
		}
		// Passing null as the data must fail too, because the detached CMS has nothing to check
		// its signature against.
		try
		{
			cades.verifyCMS(cms, null);
			fail("detached signature verified without its data");
		}
		catch (Exception expected)
		{
		}
	}

	@Test
	public void pdfSignatureVerifiesAndProtectedPdfIsRefused() throws Exception
	{
		PDF pdf = new PDF();
		pdf.setSigningCertificate(TestKeys.signer("Alice"));
		byte[] signed = pdf.cosign(TestChecks.pdf(null), false);
		// Each subject name is followed by a semicolon, so a single signature gives exactly
		// "CN=Alice;".
		assertEquals("CN=Alice;", TestChecks.checkPdfSignatures(signed));
		pdf.setSigningCertificate(TestKeys.signer("Bob"));
		// Cosigning an already signed PDF must leave Alice's signature valid, so both names
		// appear; their order isn't checked.
		String signers = TestChecks.checkPdfSignatures(pdf.cosign(signed, false));
		assertTrue(signers, signers.contains("CN=Alice;") && signers.contains("CN=Bob;"));
		try
		{
			// TestChecks.pdf("secret") sets a user password with 128-bit standard encryption;
			// cosign must throw i18nE, and any other exception fails the test.
			pdf.cosign(TestChecks.pdf("secret"), false);
			fail("protected PDF signed");
		}
		catch (belvadex.lib.i18nE e)
		{
			assertEquals("ERR_CANNOTSIGNPROTECTEDPDF", e.getCode());
		}
	}
}
