/*
 * start launches the server once per JVM, guarded by synchronized and by s_dir, and waits for its
 * readiness line in a log file. Every call, first or not, sets both URL parameters again, which
 * restores them for any test that changed them. signer reads one of the generated key stores from
 * the server's directory.
 */
package belvadex.lib.crypto;

import belvadex.lib.Parameter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Starts stubs/TestServices.java once, on a free port, and points the TSA and OCSP URLs at it. */
public class TestServer
{
	static File s_dir;
	static int s_port;

	public static synchronized File start() throws Exception
	{
		if (s_dir == null)
		{
			// Port 0 lets the system pick a free loopback port, which is released again for the
			// child process to bind.
			ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
			int port = s_port = socket.getLocalPort();
			socket.close();
			File dir = Files.createTempDirectory("pki").toFile();
			File log = new File(dir, "server.log");
			// Runs the single-file server source with java's source launcher, using a path
			// relative to the working directory and this JVM's classpath, so the embedded
			// BouncyCastle classes are found.
			final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "../stubs/TestServices.java", dir.getPath(), "" + port)
					.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Polls up to 600 times at 100 ms, about a minute, for the word ready; if it never
			// appears, start returns anyway and later requests fail.
			for (int i = 0; i < 600 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("ready")); i++)
				Thread.sleep(100);
			s_dir = dir;
		}
		String url = "http://127.0.0.1:" + s_port + "/";
		Parameter.set("timestamp-url", url);
		Parameter.set("va-universal-ocsp-url", url);
		return s_dir;
	}

	/** The certificate and key of one of the stand-in PKI's .p12 files */
	public static CertKey signer(String p12) throws Exception
	{
		CertKeyStore cks = new CertKeyStore();
		cks.useKeyStorePKCS12(Files.readAllBytes(new File(start(), p12).toPath()), TestKeys.PIN);
		return cks.filterCertificates(null, true, true).get(0);
	}
}
