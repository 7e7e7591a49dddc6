/*
 * Encrypts and decrypts a whole stream with a password, using the JCE PBE algorithm that derives a
 * triple-DES key and IV from the password and a salt. The output is SALT_LENGTH random salt bytes,
 * followed by the ciphertext of MAGIC and the data. cipher and decipher both read their entire
 * input into memory and build their Cipher through init with the same salt and iteration count.
 * Both close their two streams on success and on failure. The static check reports through i18nE
 * when the JRE policy caps DESede keys below KEY_BITS.
 */
package belvadex.lib.crypto;

import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *	Pasahitz bidezko zifratzea: Triple-DES CBC moduan.
 *	Ciphered data is the random salt followed by the ciphered MAGIC and contents; key and IV
 *	come from the password and the salt (PKCS#12 derivation).
 */
//*******************************************************************
public class Des3CbcCipher
{
	private static final String ALGORITHM = "PBEWithSHA1AndDESede";
	/**
	 * Full DESede key length; the policy check below demands at least this many bits.
	 */
	private static final int KEY_BITS = 168;
	/**
	 * Also the count of leading bytes that decipher takes back as the salt.
	 */
	private static final int SALT_LENGTH = 8;
	/**
	 * Both directions must use the same count, so changing it makes earlier ciphered files
	 * undecipherable.
	 */
	private static final int ITERATIONS = 1000;
	// Deciphered data must start with these bytes, so that a wrong password is told apart
	private static final byte[] MAGIC = "IDAZKI3DES".getBytes();

	public static void test_installed_jre_unrestricted_policy_files() throws i18nE
	{
		try
		{
			// A limited policy returns a smaller maximum and so leads to the error; any exception
			// from the query gets the same message, with the cause attached.
			if (Cipher.getMaxAllowedKeyLength("DESede") < KEY_BITS)
				throw new i18nE(i18n.get("ERR_SHOULDINSTALLJREPOLICYFILES"));
		}
		catch (i18nE e)
		{
			// Rethrown unchanged, so the general catch below does not wrap the policy error a
			// second time.
			throw e;
		}
		catch (Exception e)
		{
			throw new i18nE(i18n.get("ERR_SHOULDINSTALLJREPOLICYFILES"), e);
		}
	}

	/**
	 * The key and IV come only from password, salt and ITERATIONS, so decipher must pass exactly
	 * the salt that cipher wrote.
	 */
	private Cipher init(int mode, String password, byte[] salt) throws Exception
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, factory.generateSecret(new PBEKeySpec(password.toCharArray())),
				new PBEParameterSpec(salt, ITERATIONS));
		return cipher;
	}

	public void cipher(String password, InputStream in, OutputStream out) throws Exception
	{
		try
		{
			byte[] data = Utils.streamToByteArray(in);
			byte[] salt = new byte[SALT_LENGTH];
			// A fresh salt on each call means the same password and data give different output
			// each time.
			new SecureRandom().nextBytes(salt);
			Cipher cipher = init(Cipher.ENCRYPT_MODE, password, salt);
			// copyOf zero-fills up to the full length, and the copy below then overwrites the part
			// after MAGIC; e.g. a 10-byte MAGIC and 5 data bytes give a 15-byte array.
			byte[] plain = Arrays.copyOf(MAGIC, MAGIC.length + data.length);
			System.arraycopy(data, 0, plain, MAGIC.length, data.length);
			// The salt goes out in the clear, ahead of the ciphertext, since decipher needs it
			// before it can build the key.
			out.write(salt);
			out.write(cipher.doFinal(plain));
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	public void decipher(String password, InputStream in, OutputStream out) throws Exception
	{
		try
		{
			byte[] data = Utils.streamToByteArray(in);
			byte[] plain;
			try
			{
				// For an input shorter than the salt, e.g. 3 bytes, the length passed below is 3 -
				// 8 = -5 and doFinal throws; like a padding failure from a wrong key, this ends in
				// the bad-password-or-corrupt message.
				Cipher cipher = init(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, SALT_LENGTH));
				plain = cipher.doFinal(data, SALT_LENGTH, data.length - SALT_LENGTH);
			}
			catch (Exception e)
			{
				throw new i18nE(i18n.get("ERR_BADPASSWORDORCORRUPTFILE"), e);
			}
			// A wrong password can still yield valid padding by chance; the MAGIC prefix check
			// catches that case.
			if (plain.length < MAGIC.length || !Arrays.equals(MAGIC, Arrays.copyOf(plain, MAGIC.length)))
				throw new i18nE(i18n.get("ERR_BADPASSWORDORCORRUPTFILE"));
			// Only the bytes after MAGIC are written, which restores the original data.
			out.write(plain, MAGIC.length, plain.length - MAGIC.length);
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
