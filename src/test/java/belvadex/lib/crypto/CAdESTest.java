package belvadex.lib.crypto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CAdESTest
{
	@Test
	public void signAttachedVerifies() throws Exception
	{
		CAdES cades = new CAdES();
		cades.setAdESLevel(AdES.AdES_BES);
		cades.setSigningCert(TestKeys.signer("Alice"));
		byte[] cms = cades.signAttached("hello".getBytes());
		cades.verifyCMS(cms, null);
		assertTrue(cades.dumpSignatures(cms).contains("CN=Alice"));
	}
}
