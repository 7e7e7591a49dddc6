/*
 * Gathers small helpers. It maps hash algorithm names to dotted OIDs and back through one shared
 * table, and reads a stream to its end into a byte array (postHttp relies on this). It also sends
 * an HTTP POST, checks whether the configured timestamp server answers, and opens a URL in the
 * system's browser. Failures in the browser helper become i18nE messages; the other helpers pass
 * exceptions on, except the timestamp check, which turns them into false.
 */
package belvadex.lib.utils;

import belvadex.lib.Parameter;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *	Hainbat laguntza funtzio
 */
//*******************************************************************
public class Utils
{
	/**
	 * Each row holds an algorithm name and then its OID; both lookups scan the rows in order and
	 * return the first match.
	 */
	private static final String[][] HASH_OIDS = {
		{ Parameter.HASH_SHA1, "1.3.14.3.2.26" },
		{ Parameter.HASH_SHA256, "2.16.840.1.101.3.4.2.1" },
		{ Parameter.HASH_SHA512, "2.16.840.1.101.3.4.2.3" } };

	public static boolean isWindowsOS()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * "SHA-1" gives "1.3.14.3.2.26"; a name that is not known is returned unchanged.
	 */
	public static String algorithmID2OID(String algorithmID)
	{
		for (String[] pair : HASH_OIDS)
			if (pair[0].equals(algorithmID))
				return pair[1];
		return algorithmID;
	}

	/**
	 * The inverse of algorithmID2OID; an OID missing from the table comes back unchanged, e.g.
	 * "1.2.3" gives "1.2.3".
	 */
	public static String oID2algorithmID(String oid)
	{
		for (String[] pair : HASH_OIDS)
			if (pair[1].equals(oid))
				return pair[0];
		return oid;
	}

	public static InputStream byteArrayToStream(byte[] data)
	{
		return new ByteArrayInputStream(data);
	}

	public static byte[] streamToByteArray(InputStream is) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int readed;
		// read returns -1 only at the end of the stream, so a zero-byte read just loops again; the
		// stream is left open for the caller to close.
		while ((readed = is.read(buffer)) > -1)
			out.write(buffer, 0, readed);
		return out.toByteArray();
	}

	/**
	 * Posts body to url and returns the response body. The connection follows the JVM's proxy
	 * settings, so the desktop program's proxy option applies.
	 */
	public static byte[] postHttp(String url, String contentType, String acceptType, byte[] body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Output must be enabled before getOutputStream, and closing that stream before
		// getInputStream completes the request body.
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		con.setRequestProperty("Accept", acceptType);
		OutputStream out = con.getOutputStream();
		out.write(body);
		out.close();
		// For an HTTP error status, getInputStream throws an IOException, so that failure reaches
		// the caller rather than an error body.
		InputStream in = con.getInputStream();
		try
		{
			return streamToByteArray(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * True when the server at timestamp-url answers an HTTP request, whatever the status.
	 */
	public static boolean isTSAAccessible()
	{
		try
		{
			// A missing server or parameter, a refused connection or a 5-second timeout gives
			// false; any HTTP status, even an error one, gives true.
			HttpURLConnection con = (HttpURLConnection) new URL(Parameter.get("timestamp-url")).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.getResponseCode();
			con.disconnect();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static void openURLInNativeBrowser(String url) throws i18nE
	{
		try
		{
			// The argument array keeps a URL with spaces as a single argument; only a failure to
			// start the process is reported, not a failure of the browser itself.
			if (isWindowsOS())
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			else
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
		}
		catch (Exception e)
		{
			throw new i18nE(i18n.get("ERR_BROWSERNOTFOUNDGOTOPAGE_URL", url));
		}
	}
}
