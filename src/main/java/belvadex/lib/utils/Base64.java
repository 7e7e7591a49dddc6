package belvadex.lib.utils;

/**
 *	Base64 kodeketa
 */
//*******************************************************************
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
