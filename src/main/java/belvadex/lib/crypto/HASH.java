/*
 * Static helpers that compute a message digest through the BC provider over a byte array, a stream
 * or a file.
 */
package belvadex.lib.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class HASH
{
	public static byte[] hash(byte data[], String algo) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(algo, "BC");
		digest.update(data);
		return digest.digest();
	}

	public static void hash(InputStream is, OutputStream outputStream, String algo) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(algo, "BC");
		// The buffer holds sixteen digests, 320 bytes for a 20-byte SHA-1 digest. The stream is
		// read to its end and is not closed here.
		byte[] buffer = new byte[digest.getDigestLength() * 16];
		int readed;
		while ((readed=is.read(buffer))>-1)
			digest.update(buffer,0,readed);

		outputStream.write(digest.digest());
	}

	public static byte[] hash(String filename,String algo) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(algo,"BC");
		File file = new File(filename);
		// Closed in the finally block even if reading fails.
		InputStream is = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[digest.getDigestLength() * 16];
			int readed;
			while ((readed=is.read(buffer))>-1)
				digest.update(buffer,0,readed);
		}
		finally
		{
			is.close();
		}

		return digest.digest();
	}
}
