package br.com.galrivik.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Stack {

	/** The stack trace of e as text. */
	public static String getStack(Throwable e, String msg) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
