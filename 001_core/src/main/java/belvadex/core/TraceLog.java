/*
 * Keeps a diagnostic trace: each log call appends a line both to a file under APPDATA on Windows
 * or HOME elsewhere and to an in-memory buffer. The single instance is created on the first call
 * to any method. Creation deletes the previous file, writes a header with the version, time and
 * Java runtime details, and for an unsupported version asks the user whether to continue, exiting
 * on refusal. logError and logTimer format their text and pass it through log.
 */
package belvadex.core;

import belvadex.core.util.OperatingSystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Hashtable;

public class TraceLog
{
    static private String getLogPath()
    {
        if( OperatingSystem.isWindows() )
            return System.getenv("APPDATA")+"\\.idazki-trace.txt";
        else        
            return System.getenv("HOME")+"/.idazki-trace.txt";
    }
    
    static public TraceLog instance = null;
    StringBuffer buffer = new StringBuffer();
    Hashtable timers = new Hashtable();            
    
    /**
     * Deleting the old file makes each run's file start empty, since log only ever appends.
     */
    protected TraceLog()
    {
        try{
        	new File(getLogPath()).delete();
    	}catch(Exception ignored){}
    }
    static public String getTraceText()
    {
        return getInstance().buffer.toString(); 
    }
    /**
     * Only the in-memory buffer is emptied; the file keeps every line.
     */
    static public void clearTrace()
    {
        getInstance().buffer = new StringBuffer();
    }    
    static private TraceLog getInstance()
    {
        if( instance == null )
        {
            // instance must be assigned before the log calls below, because log calls getInstance
            // again. With instance still null, each call would recurse without end.
            instance = new TraceLog();
            TraceLog.log("SIGNLIB Core Version is " + Settings.version);
            TraceLog.log("IS_DISTRIBUIBLE: " + Settings.versionSupported);
            TraceLog.log("TIME " + new Date());            
            TraceLog.log("JAVA os="+System.getProperty("os.name")+
                " freemem="+Runtime.getRuntime().freeMemory()+
                " maxmem="+Runtime.getRuntime().maxMemory());
            TraceLog.log("JAVA java=" + 
                System.getProperty( "java.vendor" ) + "_" + System.getProperty( "java.version" ) +
                " api=" + System.getProperty( "java.vendor" ) + 
                " api=" + System.getProperty( "java.class.version" )+
                " locale="+System.getProperty( "file.encoding" ));
            // Declining the confirmation ends the whole JVM with status 0.
            if(!Settings.versionSupported)
                if(!belvadex.ui.Dialog.confirm("Esta versi\ufffdn "+ Settings.version +" es experimental y puede producir resultados incorrectos, continuar?", false))
                    System.exit(0);
        }
        return instance;
    }
    /**
     * Opens, appends to and closes the file on every call, so each line reaches the file before
     * log returns. Write failures are ignored, and the buffer is still updated.
     */
    static public void log(String txt)
    {
        getInstance();
    	try
    	{
    		BufferedWriter bw = new BufferedWriter(new FileWriter(getLogPath(),true));
    		bw.write(txt+"\r\n");
    		bw.close();
    	}catch( Exception e ){}

        getInstance().buffer.append(txt+"\r\n");
    }
    static public void logError( String txt, Exception e )
    {
        TraceLog.log(txt+" "+stackTraceToString(e));
    }    
    // The first call with an id starts a timer, the next one logs the elapsed time
    static public void logTimer( String txt, String timerId )
    {
        // Example: a first call with id "x" at 1000 ms logs a "W timer_id x" marker and stores
        // 1000. A second call at 1250 logs "timer_id_x=250ms" and removes the id, so a third call
        // starts a new timer.
        if( getInstance().timers.containsKey(timerId) )
        {
            Long start = (Long)getInstance().timers.get(timerId);
            Long elaps = new Long(new Date().getTime() - start.longValue());
            TraceLog.log(txt+" (timer_id_"+timerId+"="+elaps+"ms)"); 
            getInstance().timers.remove(timerId);
        }
        else
        {
            TraceLog.log(txt+" (W timer_id "+timerId+")");
            getInstance().timers.put(timerId,new Long(new Date().getTime()));
        }
    }

    static public String stackTraceToString(Exception ex)
    {
        String res = ""; 
        // A null ex throws inside the try, so the method returns "unable to get trace".
        try
        {
            // A reflective call wraps the real failure in an InvocationTargetException with a null
            // message, so its target is printed instead. A target that is an Error rather than an
            // Exception stays wrapped.
            if( ex.getMessage() == null && 	ex instanceof InvocationTargetException )
            {
                InvocationTargetException exr = (InvocationTargetException)ex;
                if( exr.getTargetException() instanceof Exception )
                    ex = (Exception)exr.getTargetException(); 
            }    
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            res = sw.toString();
        }catch(Exception ignored)
            {res = "unable to get trace";}
        return res;
    }    
}
