package belvadex.core.trust;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests
{
	// algorithm: a JDK name, "SHA1" or "SHA-1" alike
	public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
