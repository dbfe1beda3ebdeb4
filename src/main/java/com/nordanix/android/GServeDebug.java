/*
 * Debug logging that forwards messages to Android's debug log, under the "GServe" tag unless a tag
 * is given; every overload does nothing while the constant DEBUG is false, as it is here.
 */
package com.nordanix.android;

public class GServeDebug 
{
	public static final boolean DEBUG = false;
	
	public static void log (String s)
	{
		if (DEBUG == true)
		{
			log("GServe", s);
		}
	}
	public static void log (String tag, String s)
	{
		if (DEBUG == true)
		{
			android.util.Log.d(tag, s);
		}
	}
	
	public static void log (char [] chars) 
	{ 
		if (DEBUG == true) 
		{
			log(new String(chars)); 
		}
	}
	
	public static void log (String s, Exception e)
	{
		if (DEBUG == true)
		{
			log(s + ": " + e.getMessage());
			
			// Each stack frame gets its own log line after the message line, showing file and line
			// in parentheses, then class and method.
			StackTraceElement[] st = e.getStackTrace();
			for (int i = 0; i < st.length; ++i)
			{
				StackTraceElement ste = st[i];
				log("\t" + "( " + ste.getFileName() + " : " + ste.getLineNumber() + " ) " + ste.getClassName() + " " + ste.getMethodName());
			}
		}
	}
}
