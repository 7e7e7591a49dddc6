/*
 * Describes the inputs and outputs of an operation as a list of Element objects and gives each
 * operation one way to read input bytes or a hash and write results. An Element is built by
 * chaining one input constructor, one output constructor and optionally default extensions.
 * prepare() may replace the input and output names through file dialogs. The operation then reads
 * input through one of the content or hash getters and writes through an output stream or
 * setOutputContent. Inline output is read back afterwards with getOutputInlineContent. Element is
 * an inner class, so instances come from create() or createFromFolder() on an Elements object.
 */
package belvadex.app.applet;

import belvadex.app.commongui.GUI;
import belvadex.lib.Parameter;
import belvadex.lib.crypto.HASH;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Base64;
import belvadex.lib.utils.Filesystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Elements
{
	/**
	 * The input and output type constants are bit flags, so assertInputTypes can test several
	 * allowed kinds with one mask; input and output flags share values but are separate sets.
	 */
	public class Element
	{
		public static final int INPUT_FILE = 0x01;
		public static final int INPUT_HASH = 0x02;
		public static final int INPUT_INLINE = 0x04;
		
		public static final int OUTPUT_FILE = 0x01;
		public static final int OUTPUT_INLINE = 0x02;
		public static final int OUTPUT_FOLDER = 0x04;
		
		int m_inputType;
		/**
		 * For INPUT_HASH this holds the Base64-decoded digest; for INPUT_INLINE it holds the
		 * content bytes.
		 */
		byte m_inputBin[];
		String m_inputFilename;
		String m_inputDefaultExtension = null;
		
		int m_outputType;
		String m_outputFilename;
		/**
		 * Filled by setOutputContent for inline output and preferred over m_outputStream by
		 * getOutputInlineContent when both exist.
		 */
		byte m_outputBin[] = null;
		ByteArrayOutputStream m_outputStream = null;
		String m_outputDefaultExtension = null;
		
		/**
		 * When true, inline output is returned Base64-encoded; when false, the bytes are turned
		 * into a String with the platform charset.
		 */
		boolean m_binaryResult = true;
		
		public String toString()
		{
			if (m_inputType == INPUT_FILE) return "INPUT_FILE:" + m_inputFilename; else
			if (m_inputType == INPUT_HASH) return "(INPUT_HASH)"; else
			if (m_inputType == INPUT_INLINE) return "(INPUT_INLINE)"; else return "unknown";
		}

		
		public void close()
		{
			try
			{
				if (m_outputStream != null) m_outputStream.close();
			}
			catch (Exception e) {}
		}
		
		// In types-------------------------------------------------------------------------------
		
		public Element constructInputFile(String filename)
		{
			m_inputType = INPUT_FILE;
			m_inputFilename = filename;
			return this;
		}
				
		public Element constructInputHash(String hash)
		{
			m_inputType = INPUT_HASH;
			m_inputBin = Base64.decode(hash);
			return this;
		}
		
		public Element constructInputInlineString(String inline)
		{
			m_inputType = INPUT_INLINE;
			// getBytes() uses the platform default charset, so the bytes of non-ASCII text depend
			// on the JVM.
			m_inputBin = inline.getBytes();
			return this;
		}
		
		public Element constructInputInlineBin(String inline)
		{
			m_inputType = INPUT_INLINE;
			m_inputBin = Base64.decode(inline);
			return this;
		}
		
		// Out types------------------------------------------------------------------------------
		
		public Element constructOutputFile(String filename)
		{
			m_outputType = OUTPUT_FILE;
			m_outputFilename = filename;
			return this;
		}
		
		public Element constructOutputFolder(String filename)
		{
			m_outputType = OUTPUT_FOLDER;
			m_outputFilename = filename;
			return this;
		}
		
		public Element constructOutputInline()
		{
			m_outputType = OUTPUT_INLINE;
			return this;
		}
		
		// Setup----------------------------------------------------------------------------------
		public Element constructDefaultExtension(String inputExtension, String outputExtension)
		{
			m_inputDefaultExtension = inputExtension;
			m_outputDefaultExtension = outputExtension;
			return this;
		}

		public void prepare() throws i18nE
		{
			// Input file
			// A special filename means the file is chosen through the GUI
			if (m_inputType == INPUT_FILE && m_inputFilename.equals(Core.APPLET_GUISELECTER))
			{
				m_inputFilename = GUI.selectInputFile(m_inputDefaultExtension);
				
				// If INPUT is a file then it means also OUTPUT is a file
				if (m_inputType == INPUT_FILE) 
				{
					// The output path is asked for right after the input path, using the output
					// default extension as the save dialog filter.
					m_outputFilename = GUI.selectOutputFile(m_outputDefaultExtension);
				}
			}
		}
		
		// Access---------------------------------------------------------------------------------
		
		public int getInputType()
		{
			return m_inputType;
		}

		public int getOutputType()
		{
			return m_outputType;
		}

		public void setBinaryResult(boolean binary)
		{
			m_binaryResult = binary;
		}

		public boolean isBinaryResult()
		{
			return m_binaryResult;
		}

		// Input contents-------------------------------------------------------------------------
		
		public InputStream getInputContentAsStream() throws Exception
		{
			if (m_inputType == INPUT_FILE)
			{
				return new FileInputStream(new File(m_inputFilename));
			}
			else
			if (m_inputType == INPUT_INLINE)
			{
				return new ByteArrayInputStream(m_inputBin);
			}
			else
			if (m_inputType == INPUT_HASH)
			{
				throw new Exception("Trying to read content from hash entry");
			}
			// Reached for an element that never got an input constructor, since m_inputType is
			// still 0 and matches no flag.
			return null;
		}
		public byte[] getInputContentAsByteArray() throws Exception
		{
			if (m_inputType == INPUT_FILE)
			{
				return Filesystem.readFileContents(m_inputFilename);
			}
			else
			if (m_inputType == INPUT_INLINE)
			{
				return m_inputBin;
			}
			else
			if (m_inputType == INPUT_HASH)
			{
				throw new Exception("Trying to read content from hash entry");
			}
			return null;
		}
		
		
		public byte[] getInputHash() throws Exception
		{
			if (m_inputType == INPUT_FILE)
			{
				// File input is hashed by passing the file name to HASH.hash, with the algorithm
				// read from the "signature-hashalgo" parameter on every call.
				return HASH.hash(m_inputFilename, Parameter.get("signature-hashalgo"));
			}
			else
			if (m_inputType == INPUT_INLINE)
			{
				return HASH.hash(m_inputBin, Parameter.get("signature-hashalgo"));
			}
			else
			if (m_inputType == INPUT_HASH)
			{
				// A hash input is returned as given, so it must already use the algorithm the
				// caller expects.
				return m_inputBin;
			}
			return null;
		}

		public String getInputFilename()
		{
			return m_inputFilename;
		}
		
		// Output contents------------------------------------------------------------------------
		private String getOutputFilename() throws Exception
		{
			if (m_outputType == OUTPUT_FILE)
			{
				return m_outputFilename;
			}
			else
			if (m_outputType == OUTPUT_FOLDER && m_inputType == INPUT_FILE)
			{
				// The folder is joined with the input file's base name, and the extension is
				// appended rather than replacing it. Example: folder "/out", input "/in/a.pdf",
				// extension "sig" gives "/out/a.pdf.sig".
				m_outputFilename = m_outputFilename + File.separator + new File(m_inputFilename).getName();
				if (m_outputDefaultExtension != null) m_outputFilename = m_outputFilename + "." + m_outputDefaultExtension; 
				// Switching to OUTPUT_FILE makes later calls return the stored path, so the name
				// and extension are not appended a second time.
				m_outputType = OUTPUT_FILE;
				return m_outputFilename;
			}
			else throw new Exception("getOutputFilename() with bad args");
		}
		
		public OutputStream getOutputStreamForWriting() throws Exception
		{
			if (m_outputType == OUTPUT_INLINE)
			{
				// Each call replaces the kept stream, so only the last stream handed out is read
				// by getOutputInlineContent.
				m_outputStream = new ByteArrayOutputStream();
				return m_outputStream;
			}
			else return new FileOutputStream(getOutputFilename());
		}
		public String getOutputInlineContent() throws Exception
		{
			if (m_outputType == OUTPUT_INLINE)
			{
				byte[] data = null;
				if (m_outputStream !=  null) data = m_outputStream.toByteArray();
				// If both a stream and setOutputContent were used, the bytes from setOutputContent
				// win.
				if (m_outputBin != null) data = m_outputBin;
				if (m_binaryResult) return new String(Base64.encode(data));
				else return new String(data);
			}
			else throw new Exception("getOutputInlineContent() called without OutputInline data");
		}

		
		public void setOutputContent(byte[] out) throws Exception
		{
			if (m_outputType == OUTPUT_INLINE)
			{
				m_outputBin = out;
			}
			else
			{
				// For file or folder output the bytes go straight to disk; a folder output
				// resolves its file name at this point.
				Filesystem.writeContentsToFile(getOutputFilename(), out);
			}
		}
		
	}
	
	//---------------------------------------------------------------------------------------------
	
	ArrayList<Element> m_elements = new ArrayList<Element>();
	
	public void add(Element element)
	{
		m_elements.add(element);
	}
	
	public Element create()
	{
		return new Element();
	}
	
	public ArrayList<Element> createFromFolder(String folder)
	{
		ArrayList<Element> ret = new ArrayList<Element>();
		
		File folder2 = new File(folder);
		// Only regular files are taken; subfolders are not entered.
		File[] files = folder2.listFiles( new FileFilter()
		{
			public boolean accept(File file)
			{
				if (!file.isFile()) return false;
				else return true;
			}
		});
		// listFiles gives null when the path is not a readable directory, and this yields an empty
		// list.
		if (files == null) return ret;
		for (File f : files)
		{
			Element element = new Element();
			element.constructInputFile(f.getAbsolutePath());
			ret.add(element);
		}
		// The new elements carry only an input; they are not added to this collection, so the
		// caller must add() them and set their outputs.
		return ret;
	}
		
	public ArrayList<Element> getElements()
	{
		return m_elements;
	}
	
	public void assertInputTypes(int types) throws i18nE
	{
		for (Element element : getElements())
		{
			// An element passes if its type shares a bit with the mask. Example: types =
			// INPUT_FILE|INPUT_INLINE = 0x05, and a hash element (0x02) gives 0x02 & 0x05 = 0, so
			// it throws.
			if ((element.getInputType() & types) == 0)
			{
				throw new i18nE(i18n.get("ERR_ATTACHEDOPERATIONCANNOTBEBYHASH"));
			}
		}			
	}
	
}
