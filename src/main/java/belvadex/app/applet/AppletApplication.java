package belvadex.app.applet;

import belvadex.lib.Tracer;

import java.applet.Applet;
import java.awt.Graphics;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class AppletApplication extends Applet
{
	private static final long serialVersionUID = 1L;

	//Init Applet
	@Override
	public void init()
	{

	}


	//Each public method below runs its Core or Tracer call inside an
	//AccessController privileged action
	@Override
	public void stop()
	{

	}


	//Nothing is painted by the applet
	@Override
	public void paint(Graphics g)
	{

	}


	//Method used to record a timed trace
	public void traceTime(final String trace, final String timer)
	{
		AccessController.doPrivileged(new PrivilegedAction<Void>()
		{
			public Void run()
			{
				Tracer.tracetime(trace, timer);
				return null;
			}
		});

	}


	//Method used to obtain last raised error string from core for the applet
	public String getLastError()
	{
		return AccessController.doPrivileged(new PrivilegedAction<String>()
		{
			public String run()
			{
				return Core.singleton().getLastError();
			}
		});

	}


	//Method used to set option for the core for the applet
	public void setOption(final String option, final String value)
	{
		AccessController.doPrivileged(new PrivilegedAction<Void>()
		{
			public Void run()
			{
				Core.singleton().setOption(option, value);
				return null;
			}
		});

	}


	//Method used to return option with name option as string for the core for the applet
	public String getOption(final String option)
	{
		return AccessController.doPrivileged(new PrivilegedAction<String>()
		{
			public String run()
			{
				return Core.singleton().getOption(option);
			}
		});

	}


	//Method used to return current trace buffer for the applet
	public String getTrace()
	{
		return AccessController.doPrivileged(new PrivilegedAction<String>()
		{
			public String run()
			{
				return Tracer.getTrace();
			}
		});

	}


	//Method for setting certificate store to be a PFX file
	//Input: pkcs12 path and file to be used for signature
	//Input: pin to the PKCS#12 password
 	//Return: True in success, false otherwise
 	public boolean setCryptoStorePkcs12(final String pkcs12path, final String pin)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().setCryptoStorePkcs12(pkcs12path, pin);
 			}
 		});

 	}


	//Method for setting certificate store to auto select
 	//Input: None
 	//Return: True in success, false otherwise
 	public boolean setCryptoStoreAuto()
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().setCryptoStoreAuto();
 			}
 		});

 	}


	//Method for adding signing input data to the library
	//Input: intype {FILEPATH, FILEBINARY, FILEBASE64, MEMORYBINARY, MEMORYBASE64}
	//Input: in that holds file or in memory content according to type
	//Input: outtype {FILEPATH, FILEBINARY, FILEBASE64}
	//Input: out that holds output file according to type
	//Return: True in success, false otherwise
 	public boolean addInput(final String intype, final String in, final String outtype, final String out)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().addInput(intype, in, outtype, out);
 			}
 		});

 	}


	//Method for clearing inputs
	//Input none
 	public void clearInputs()
 	{
 		AccessController.doPrivileged(new PrivilegedAction<Void>()
 		{
 			public Void run()
 			{
 				Core.singleton().clearInputs();
 				return null;
 			}
 		});

 	}


	//Method for getting output count
	//Input : None
 	//Return: Output count
 	public int getOutputCount()
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Integer>()
 		{
 			public Integer run()
 			{
 				return Core.singleton().getOutputCount();
 			}
 		});

 	}


	//Method for getting the input URI for an output index for progress references for UI
	//Input: index of the output that must be 0 <= index < getOutputCount
 	//Return: Output reference URI as string
 	public String getOutputReferenceFile(final int index)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<String>()
 		{
 			public String run()
 			{
 				return Core.singleton().getOutputReferenceFile(index);
 			}
 		});

 	}


	//Method for getting the content of an output
	//Input: index of the output that must be 0 <= index < getOutputCount
 	//		 isBinary whether the content is binary
 	//Return: Output file content as string, null on error
 	public String getOutputContent(final int index, final boolean isBinary)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<String>()
 		{
 			public String run()
 			{
 				return Core.singleton().getOutputContent(index, isBinary);
 			}
 		});

 	}


	//Method for setting signing level for operations
	//Input: adeslevel AdES level {ADES_BES, ADES_EPES, ADES_T, ADES_C, ADES_XL, ADES_A}
	//Return: True in success, false otherwise
 	public boolean signSetAdESLevel(final String level)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().signSetAdESLevel(level);
 			}
 		});

 	}


	//Method for doing a cipher encription operation
	//Input: password used for the cipher operation
	//Return: True in success, false otherwise
 	public boolean cipher(final String password)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().cipher(password);
 			}
 		});

 	}


	//Method for doing a hashing operation
	//Input: None
 	//Return: True in success, false otherwise
 	public boolean hash()
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().hash();
 			}
 		});

 	}


	//Method for doing a decipher operation
	//Input: password used for the decipher operation
	//Return: True in success, false otherwise
 	public boolean decipher(final String password)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().decipher(password);
 			}
 		});

 	}


	//Method for doing signing operation
	//Input: signature operation string
	//Return: True in success, false otherwise
 	public boolean sign(final String signatureOperation)
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
 		{
 			public Boolean run()
 			{
 				return Core.singleton().sign(signatureOperation);
 			}
 		});

 	}



	//Method to be used to get tie list
	//Input: None
	//Return: Tie list as string, null on error
 	public String getTies()
 	{
 		return AccessController.doPrivileged(new PrivilegedAction<String>()
 		{
 			public String run()
 			{
 				try
 				{
 					return Core.singleton().getTies();
 				}
 				catch (Exception e)
 				{
 					return null;
 				}
 			}
 		});

 	}


	//Method to be used to prompt file system operation for input or output file
	//Input: isInput for the operation when true, otherwise false as output operation
	//		 isFolder for only prompting for folder selection and not file selection
	//		 extensions for the file filter
	//Return: selection as string, null on error
 	public String promptFilesystem(final boolean isInput, final boolean isFolder, final String extensions)
 	{
		return AccessController.doPrivileged(new PrivilegedAction<String>()
		{
			public String run()
			{
				try
				{
					return Core.singleton().promptFilesystem(isInput, isFolder, extensions);
				}
				catch (Exception e)
				{
					return null;
				}
			}
		});

 	}
}
