package br.com.galrivik.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Stack {

	/** The stack trace of e as text, after the message msg when one is given. */
	public static String getStack(Throwable e, String msg) {
		StringWriter sw = new StringWriter();
		if (msg != null) {
			sw.write(msg + "\n");
		}
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
