package br.com.galrivik.util;

public class OSValidator {

	/** The operating system's name in lower case: "linux", "mac os x", "windows 10"... */
	public static String retornarSistema() {
		return System.getProperty("os.name").toLowerCase();
	}
}
