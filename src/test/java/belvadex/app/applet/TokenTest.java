package belvadex.app.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belvadex.app.TestDialogs;
import belvadex.lib.crypto.AdES;
import belvadex.lib.crypto.CAdES;
import belvadex.lib.crypto.CertKey;
import belvadex.lib.crypto.CertKeyStore;
import belvadex.lib.crypto.TestServer;
import belvadex.lib.ties.TiesJava6;

import java.io.File;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The smart card jobs on the SoftHSM token of stubs/softhsm-token.sh, where SoftHSM is installed.
 * The TIES objects are read first: TiesJava6 refuses a token that the key store logged in already.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TokenTest
{
	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	@BeforeClass
	public static void setUp() throws Exception
	{
		Assume.assumeTrue(new File(MODULE).exists());
		File pki = TestServer.start();
		assertEquals(0, new ProcessBuilder("sh", "../stubs/softhsm-token.sh", pki.getPath()).inheritIO().start().waitFor());
		TestDialogs.answer();
	}

	@Test
	public void tokenKeySignsAndWrongPinFails() throws Exception
	{
		try
		{
			new CertKeyStore().useKeyStorePKCS11(MODULE, "0000");
			fail("wrong PIN accepted");
		}
		catch (Exception expected)
		{
		}
		CertKeyStore cks = new CertKeyStore();
		assertTrue(cks.isKeyStorePKCS11Available(MODULE));
		cks.useKeyStorePKCS11(MODULE, "1234");
		List<CertKey> certs = cks.filterCertificates(null, true, true);
		assertEquals(1, certs.size());
		assertEquals("Signer", certs.get(0).getCN());
		CAdES cades = new CAdES();
		cades.setAdESLevel(AdES.AdES_BES);
		cades.setSigningCert(certs.get(0));
		cades.verifyCMS(cades.signAttached("hello".getBytes()), null);
	}

	@Test
	public void tiesObjects() throws Exception
	{
		assertEquals("TIES public object", new AppletApplication().getTies());
		try
		{
			TiesJava6.getPrivate("0000");
			fail("wrong PIN accepted");
		}
		catch (Exception expected)
		{
		}
		// each read logs in anew, which the token refuses while an earlier session stays open
		assertEquals("TIES private object", TiesJava6.getPrivate("1234"));
		assertEquals("TIES private object", TiesJava6.getPrivate("1234"));
	}
}
