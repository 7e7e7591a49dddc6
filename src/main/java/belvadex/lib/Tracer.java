/*
 * Collects debug text in three places at once: appended to a trace file in the user's profile,
 * printed to standard error, and kept in an in-memory buffer that getTrace returns. A single
 * lazily built instance holds the buffer and the named timers. Creating that instance deletes the
 * old file and then writes a header with version, time, operating system, memory and Java details.
 * tracetime pairs a start call and an end call on the same id to report elapsed milliseconds, and
 * ex2str turns an exception into its printed stack trace.
 */
package belvadex.lib;

import belvadex.lib.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Hashtable;

/**
 *	Tracer clas to trace infomrations into a file, for debug purposes
 */
//*******************************************************************
public class Tracer 
{
    public static Tracer m_singleton = null;
    
    StringBuffer m_trace = new StringBuffer();
    Hashtable<String,Long> m_timers = new Hashtable<String,Long>();

    /**
     * On Windows the file lives under the APPDATA environment folder, and elsewhere under HOME. If
     * the variable is unset, the path begins with "null".
     */
    private static String getLogFileName() throws Exception
    {    
        if (Utils.isWindowsOS())
            return System.getenv("APPDATA") + "\\.idazki-trace.txt";
        else
            return System.getenv("HOME") + "/.idazki-trace.txt";            
    }
    /**
     * Runs once per process, so each run starts a new trace file; a failing delete is ignored.
     */
    protected Tracer()
    {    
        try
        {
            new File(getLogFileName()).delete();
        }
        catch (Exception e)
        {
        }
    }
    
    public static String getTrace()
    {
        return singleton().m_trace.toString();
    }
    
    /**
     * Empties only the in-memory buffer; the file keeps everything written so far.
     */
    public static void clearTrace() 
    {
        singleton().m_trace = new StringBuffer();
    }
    
    private static Tracer singleton()
    {        
        if (m_singleton == null)
        {
            // The field is assigned before the header trace calls, so their nested calls to
            // singleton find the instance and do not create another.
            m_singleton = new Tracer();
            trace("IZENPELIB Core Version is "+Parameter.VERSION);
            trace("TIME "+new Date());
            trace("JAVA os="+System.getProperty("os.name")+" freemem="+Runtime.getRuntime().freeMemory()+" maxmem="+Runtime.getRuntime().maxMemory());
            trace("JAVA java="+System.getProperty("java.vendor")+"_"+System.getProperty("java.version")+" api="+System.getProperty("java.vendor")+" api="+System.getProperty("java.class.version")+" locale="+System.getProperty("file.encoding"));
        }
        return m_singleton;
    }
    
    public static void trace(String s)
    {
        try
        {
            // Opens the file in append mode and closes it after each message, so lines already
            // written survive a crash. Any file error is swallowed, and the message still goes to
            // stderr and to the buffer.
            BufferedWriter out = new BufferedWriter(new FileWriter(getLogFileName(),true));
            try
            {
                out.write(s+"\n");
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
        }
        System.err.println(s);
        // The buffer gets the text without a newline, unlike the file.
        singleton().m_trace.append(s);
    }

    public static void trace(String s,Exception e)
    {
        trace(s+" "+ex2str(e));
    }

    /**
     * The first call with an id records the start time and logs "(W timer_id ...)". The next call
     * with the same id logs the elapsed time and removes the id, so it can be reused. Example: a
     * start at 1000 ms and an end at 1250 ms give "timer_id_x=250ms".
     */
    public static void tracetime(String s,String timerId)
    {
        if (singleton().m_timers.containsKey(timerId))
        {
            long ms = new Date().getTime() - singleton().m_timers.get(timerId);
            trace(s+" (timer_id_"+timerId+"="+ms+"ms)");
            singleton().m_timers.remove(timerId);
        }
        else
        {
            trace(s+" (W timer_id "+timerId+")");
            singleton().m_timers.put(timerId, new Date().getTime());
        }        
    }
    
    public static String ex2str(Exception e)
    {
        String s = "";
        try
        {                        
            // When the wrapper has no message, the underlying exception of a reflective call is
            // printed instead, since that is where the cause is. A null e makes getMessage throw,
            // and the fallback text is returned.
            if (e.getMessage() == null)
            {
                if (e instanceof InvocationTargetException )
                {
                    InvocationTargetException re = (InvocationTargetException)e;
                    if (re.getTargetException() instanceof Exception)
                    {
                        e = (Exception)re.getTargetException();
                    }
                }
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            s = sw.toString();
        }
        catch (Exception e2)
        {
            s="unable to get trace";
        }
        return s;
    }    
}
