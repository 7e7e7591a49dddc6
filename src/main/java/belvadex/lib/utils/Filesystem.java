/*
 * Reads classpath resources and files into whole byte arrays and writes byte arrays to files, one
 * call each.
 */
package belvadex.lib.utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 *	Fitxategiak eta baliabideak irakurtzeko eta idazteko klasea
 */
//*******************************************************************
public class Filesystem
{
	/**
	 * Opens a classpath resource such as "/resources/ca.properties".
	 */
	public static InputStream getResource(String name) throws Exception
	{
		// A name starting with "/" is resolved from the classpath root; a missing resource yields
		// null, which is turned into FileNotFoundException so that callers never receive null.
		InputStream is = Filesystem.class.getResourceAsStream(name);
		if (is == null)
			throw new FileNotFoundException("resource " + name);
		return is;
	}

	public static byte[] readResourceContents(String name) throws Exception
	{
		InputStream is = getResource(name);
		try
		{
			return Utils.streamToByteArray(is);
		}
		finally
		{
			// Closes the stream even when reading fails part way.
			is.close();
		}
	}

	public static byte[] readFileContents(String path) throws Exception
	{
		return Files.readAllBytes(Paths.get(path));
	}

	public static void writeContentsToFile(String path, byte[] contents) throws Exception
	{
		// Files.write with no options creates the file or truncates an existing one before
		// writing.
		Files.write(Paths.get(path), contents);
	}
}
