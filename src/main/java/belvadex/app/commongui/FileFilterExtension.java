/*
 * Filters a Swing file chooser by a semicolon-separated extension list and names the list as its
 * description.
 */
package belvadex.app.commongui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterExtension extends FileFilter
{
	String extensions[];
	
	public FileFilterExtension(String ext)
	{
		extensions = ext.split(";");
	}
	
	public boolean accept(File file)
	{
		for (String ext : extensions)
		{
	    	// The match is case-insensitive on the file side only, so the given extensions must be
	    	// lowercase to match.
	    	if (file.getName().toLowerCase().endsWith("." + ext)) return true;
	    	// Directories are accepted too, so the chooser still lists them.
	    	if (file.isDirectory()) return true;
		}
    	return false;
	}

	public String getDescription()
	{
		
		String description = "";
		for (String ext : extensions)
		{
			if (description.length() > 0) description = description + ";";
			// Example: "p12;pfx" gives the description "*.p12;*.pfx".
			description = description + "*." + ext;
		}
		return description;
	}

}
