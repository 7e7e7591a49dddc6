/*
 * Stand-in for the outside servers the signer talks to: an RFC 3161 time-stamping authority
 * (Parameter "timestamp-url") and an OCSP responder ("va-universal-ocsp-url"), with a throw-away
 * PKI made at each start. Not part of the product.
 *
 *   java -cp app/target/belvadex.jar stubs/TestServices.java <dir> <port>
 *
 * writes into <dir>: ca.cer (DER), signer.p12 and revoked.p12 (PIN 1234, issued by the CA; the
 * responder reports the second revoked), signer.key.der and signer.cer (the signer's key and
 * certificate, for the smart card stand-in), and resources/ca.properties + resources/ca/ca.cer (put
 * <dir> ahead of the jar on the classpath to trust the CA). Then it serves HTTP on
 * 127.0.0.1:<port>, choosing by the request's Content-Type: application/timestamp-query gets a
 * time-stamp response, application/ocsp-request an OCSP response, anything else a short text.
 * The request's target is not looked at, so proxy-form requests (POST http://any.host:8094) are
 * served the same, and it also works as the proxy of the desktop program.
 */
import embed.org.bouncycastle.asn1.x509.BasicConstraints;
import embed.org.bouncycastle.asn1.x509.CRLReason;
import embed.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import embed.org.bouncycastle.asn1.x509.KeyPurposeId;
import embed.org.bouncycastle.asn1.x509.X509Extensions;
import embed.org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import embed.org.bouncycastle.jce.provider.BouncyCastleProvider;
import embed.org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import embed.org.bouncycastle.ocsp.CertificateStatus;
import embed.org.bouncycastle.ocsp.OCSPReq;
import embed.org.bouncycastle.ocsp.OCSPRespGenerator;
import embed.org.bouncycastle.ocsp.Req;
import embed.org.bouncycastle.ocsp.RespID;
import embed.org.bouncycastle.ocsp.RevokedStatus;
import embed.org.bouncycastle.ocsp.UnknownStatus;
import embed.org.bouncycastle.tsp.TSPAlgorithms;
import embed.org.bouncycastle.tsp.TimeStampRequest;
import embed.org.bouncycastle.tsp.TimeStampResponseGenerator;
import embed.org.bouncycastle.tsp.TimeStampTokenGenerator;
import embed.org.bouncycastle.x509.X509V3CertificateGenerator;
import embed.org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import embed.org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class TestServices
{
	static final String PIN = "1234";
	static KeyPair m_caKeys, m_tsaKeys, m_ocspKeys;
	static X509Certificate m_ca, m_tsa, m_ocsp, m_signer, m_revoked;
	static long m_serial = System.currentTimeMillis();

	static KeyPair newKeys() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** A certificate for keys, issued by the CA (self-signed when issuer is null) */
	static X509Certificate issue(String cn, KeyPair keys, X509Certificate issuer, KeyPurposeId purpose) throws Exception
	{
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(m_serial++));
		gen.setSubjectDN(new X500Principal("CN=" + cn + ", O=Belvadex Test"));
		gen.setIssuerDN(issuer == null ? new X500Principal("CN=" + cn + ", O=Belvadex Test") : issuer.getSubjectX500Principal());
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(keys.getPublic()));
		if (issuer == null)
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		else
			gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer));
		if (purpose != null)
			gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(purpose));
		return gen.generate(issuer == null ? keys.getPrivate() : m_caKeys.getPrivate(), "BC");
	}

	static X509Certificate writeP12(File file, String cn) throws Exception
	{
		KeyPair keys = newKeys();
		X509Certificate cert = issue(cn, keys, m_ca, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("signer", keys.getPrivate(), PIN.toCharArray(), new Certificate[] { cert, m_ca });
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, PIN.toCharArray());
		out.close();
		if (cn.equals("Signer"))
			Files.write(new File(file.getParentFile(), "signer.key.der").toPath(), keys.getPrivate().getEncoded());
		return cert;
	}

	static byte[] timestamp(byte[] body) throws Exception
	{
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(m_tsaKeys.getPrivate(), m_tsa, TSPAlgorithms.SHA1, "1.2.3.4.1");
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(m_tsa)), "BC"));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		return responses.generate(new TimeStampRequest(body), BigInteger.valueOf(m_serial++), new Date(), "BC").getEncoded();
	}

	static byte[] ocsp(byte[] body) throws Exception
	{
		OCSPReq request = new OCSPReq(body);
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(new RespID(m_ocsp.getSubjectX500Principal()));
		for (Req r : request.getRequestList())
		{
			BigInteger serial = r.getCertID().getSerialNumber();
			if (serial.equals(m_signer.getSerialNumber()))
				gen.addResponse(r.getCertID(), CertificateStatus.GOOD);
			else if (serial.equals(m_revoked.getSerialNumber()))
				gen.addResponse(r.getCertID(), new RevokedStatus(new Date(), CRLReason.keyCompromise));
			else
				gen.addResponse(r.getCertID(), new UnknownStatus());
		}
		X509Extensions extensions = request.getRequestExtensions();
		if (extensions != null && extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce) != null)
		{
			Vector<Object> oids = new Vector<Object>();
			Vector<Object> values = new Vector<Object>();
			oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			values.add(extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
			gen.setResponseExtensions(new X509Extensions(oids, values));
		}
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				gen.generate("SHA256withRSA", m_ocspKeys.getPrivate(), new X509Certificate[] { m_ocsp }, new Date(), "BC")).getEncoded();
	}

	/** One HTTP request on socket, answered and closed */
	static void serve(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String type = "";
			int length = 0;
			// Only Content-Length sizes the body, so a chunked body, which an HTTP/1.1 server must
			// accept, is read here as empty and its chunks are left unread.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
			{
				if (line.toLowerCase().startsWith("content-type:"))
					type = line.substring(13).trim();
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			}
			byte[] body = new byte[length];
			in.readFully(body);
			String status = "200 OK";
			byte[] answer;
			try
			{
				if (type.startsWith("application/timestamp-query"))
				{
					answer = timestamp(body);
					type = "application/timestamp-reply";
				}
				else if (type.startsWith("application/ocsp-request"))
				{
					answer = ocsp(body);
					type = "application/ocsp-response";
				}
				else
				{
					answer = "Belvadex test TSA and OCSP responder\n".getBytes();
					type = "text/plain";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				answer = e.toString().getBytes();
				status = "500 Internal Server Error";
			}
			OutputStream out = socket.getOutputStream();
			// Every reply closes the connection after one request, whereas HTTP/1.1 keeps
			// connections open by default, so clients must reconnect for each request.
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
					+ "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(answer);
			socket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		File dir = new File(args[0]);
		new File(dir, "resources/ca").mkdirs();

		m_caKeys = newKeys();
		m_ca = issue("Test CA", m_caKeys, null, null);
		m_tsaKeys = newKeys();
		m_tsa = issue("Test TSA", m_tsaKeys, m_ca, KeyPurposeId.id_kp_timeStamping);
		m_ocspKeys = newKeys();
		m_ocsp = issue("Test OCSP Responder", m_ocspKeys, m_ca, KeyPurposeId.id_kp_OCSPSigning);
		m_signer = writeP12(new File(dir, "signer.p12"), "Signer");
		m_revoked = writeP12(new File(dir, "revoked.p12"), "Revoked Signer");
		Files.write(new File(dir, "ca.cer").toPath(), m_ca.getEncoded());
		Files.write(new File(dir, "signer.cer").toPath(), m_signer.getEncoded());
		Files.write(new File(dir, "resources/ca/ca.cer").toPath(), m_ca.getEncoded());
		Files.write(new File(dir, "resources/ca.properties").toPath(), "testca=ca.cer\n".getBytes());

		// The server binds to the loopback address only, so unlike the outside services it
		// replaces, it can't be reached from another machine.
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true)
			{
				try
				{
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		System.out.println("ready " + args[1]);
	}
}
