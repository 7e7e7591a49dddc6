/*
 * Signs a SHA-1 digest of "data" with TSAInternalGenerator and checks that the token's message
 * imprint and generation time equal the digest and time passed in. It also checks that the token
 * validates with the first certificate it carries, both for a fixed past time and for a time one
 * day ahead.
 */
package belvadex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import embed.org.bouncycastle.tsp.TimeStampToken;

import belvadex.lib.crypto.HASH;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

public class TSAInternalGeneratorTest
{
	@Test
	public void tokenCarriesHashAndVerifiesWithItsCertificate() throws Exception
	{
		TSAInternalGenerator generator = new TSAInternalGenerator();
		byte[] sha1 = HASH.hash("data".getBytes(), "SHA-1");
		Date when = new Date(1000000000000L);
		TimeStampToken token = generator.timestampHash(sha1, when);
		assertArrayEquals(sha1, token.getTimeStampInfo().getMessageImprintDigest());
		assertEquals(when, token.getTimeStampInfo().getGenTime());
		X509Certificate cert = (X509Certificate) token.getCertificatesAndCRLs("Collection", "BC").getCertificates(null).iterator().next();
		token.validate(cert, "BC");
		// a day from now still lies within the certificate's validity
		generator.timestampHash(sha1, new Date(System.currentTimeMillis() + 86400000L)).validate(cert, "BC");
	}
}
