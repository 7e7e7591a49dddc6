/*
 * Exception that carries a translatable message plus optional detail text or a causing exception.
 * Every constructor immediately writes the raw message and its detail to Tracer, so an error is
 * logged even if no caller reports it. explainBasic gives the translated text for users, and
 * explainDetail gives the technical part.
 */
package belvadex.lib;

/**
 *	Excepcio bat userifriendly zer den jakiteko
 */
//*****************************************************************************
public class i18nE extends Exception 
{
    private static final long serialVersionUID = -713432158518945432L;
    int m_mainReason;
    i18n.Message m_pair;
    String m_details = null;
    /**
     * The cause is held here and not passed to Exception, so getCause returns null.
     */
    Exception m_exception = null;
    
    public String getCode()
    {
        return m_pair.nemonic();
    }
    
    public i18nE(i18n.Message pair)
    {
        m_pair = pair;
        trace();
    }

    public i18nE(i18n.Message pair,String details)
    {
        m_pair = pair;
        m_details  = details;
        trace();
    }
    
    public i18nE(i18n.Message pair,Exception exception)
    {
        m_pair = pair;
        m_exception  = exception;
        trace();
    }

    private void trace()
    {
        Tracer.trace(m_pair.raw()+" "+explainDetail());        
    }

    public String explain()
    {
        return  explainBasic()+"\n"+
                explainDetail();
    }

    public String explainBasic()
    {
        StringBuffer sb = new  StringBuffer();
        sb.append(m_pair.translate());
        return sb.toString();
    }

    /**
     * Detail text takes priority over the exception; with neither, this returns null, which
     * explain and trace then print as "null". For an exception it returns the message, then in
     * brackets the class and one "Class::method(line)" entry per stack frame.
     */
    public String explainDetail()
    {
        if (m_details != null)
            return m_details;
        else if (m_exception != null)
        {
            StringBuffer sb = new  StringBuffer();
            sb.append("type:"+m_exception.getClass().toString()+"\n");
            for (StackTraceElement ste : m_exception.getStackTrace())
            {
                String where = ste.getClassName()+"::"+ste.getMethodName()+"("+ste.getLineNumber()+")\n";
                sb.append(where);
            }
            return m_exception.getMessage()+"\n["+sb.toString()+"]";
        }
        return null;
    }
}
