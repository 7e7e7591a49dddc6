/*
 * Requests an RFC 3161 timestamp token for a precomputed hash from the timestamp authority
 * configured through Parameter, and returns the token only after checking it against the request.
 * timestamp builds a TimeStampReq from the hash algorithm given by getHashAlgo, an optional policy
 * OID, a random nonce and a flag asking for the authority's certificate. It posts the DER encoding
 * over HTTP, parses the reply, validates it against the request and compares the message imprint
 * digests. Any failure is wrapped in an i18nE.
 */
package belvadex.lib.crypto;

import embed.org.bouncycastle.asn1.ASN1InputStream;
import embed.org.bouncycastle.asn1.ASN1Sequence;
import embed.org.bouncycastle.asn1.DERBoolean;
import embed.org.bouncycastle.asn1.DERInteger;
import embed.org.bouncycastle.asn1.DERObjectIdentifier;
import embed.org.bouncycastle.asn1.tsp.MessageImprint;
import embed.org.bouncycastle.asn1.tsp.TimeStampReq;
import embed.org.bouncycastle.asn1.tsp.TimeStampResp;
import embed.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import embed.org.bouncycastle.tsp.TimeStampRequest;
import embed.org.bouncycastle.tsp.TimeStampResponse;
import embed.org.bouncycastle.tsp.TimeStampToken;
import embed.org.bouncycastle.tsp.TimeStampTokenInfo;

import belvadex.lib.Parameter;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class RFC3161 {

	public static String getHashAlgo() {
		return Parameter.get("timestamp-hashalgo");
	}

	public static TimeStampToken timestamp(byte[] hash) throws i18nE {
		try {
			String url = Parameter.get("timestamp-url");
			String policyOID = Parameter.get("timestamp-policyoid");
			Random rand = new SecureRandom();
			// The nonce is the decimal text of a random long, and its character bytes, not the
			// number, become the integer's content: "12" gives the bytes 0x31 0x32.
			String nonce = BigInteger.valueOf(rand.nextLong()).toString();
			boolean requiereCert = true;

			// The hash must be a digest made with the algorithm from getHashAlgo, because that
			// algorithm's OID is what the request declares. An empty policy OID becomes null, so
			// the request carries no policy.
			TimeStampReq timeStampReq = new TimeStampReq(new MessageImprint(
					new AlgorithmIdentifier(
							Utils
									.algorithmID2OID(getHashAlgo())),
					hash), policyOID.length() > 0 ? new DERObjectIdentifier(
					policyOID) : null, new DERInteger(nonce.getBytes()),
					new DERBoolean(requiereCert), null);

			byte[] encodedResponse = Utils.postHttp(
					url, "application/timestamp-query",
					"application/timestamp-response", timeStampReq.getEncoded());

			//
			// Parsing the timestamp response
			//
			ASN1InputStream asn1Is = new ASN1InputStream(encodedResponse);
			// A reply whose top-level object is not a sequence fails this cast, and the
			// ClassCastException is wrapped below like every other error.
			TimeStampResp timeStampResp = new TimeStampResp(
					(ASN1Sequence) asn1Is.readObject());

			//
			// Validating data
			//
			TimeStampResponse timeStampResponse = new TimeStampResponse(
					timeStampResp);
			TimeStampRequest timeStampRequest = new TimeStampRequest(
					timeStampReq);
			// Throws when the response does not match the request, for example a wrong nonce or
			// status, which ends the method here.
			timeStampResponse.validate(timeStampRequest);
			TimeStampToken timeStampToken = timeStampResponse
					.getTimeStampToken();
			TimeStampTokenInfo timeStampTokenInfo = timeStampToken
					.getTimeStampInfo();
			// Both digests are turned into Strings with the platform charset before comparing.
			if (!new String(timeStampTokenInfo.getMessageImprintDigest())
					.equals(new String(timeStampRequest
							.getMessageImprintDigest()))) {
				throw new Exception("Error in MessageImprint TSTInfo");
			}
			return timeStampToken;
		} catch (Exception e) {
			throw new i18nE(i18n.get("ERR_CANNOTCREATETIMETSAMP"), e);
		}
	}
}
