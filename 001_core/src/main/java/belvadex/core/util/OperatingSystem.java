/*
 * Small platform helpers: a Windows check by os.name prefix, a byte array as a stream, and
 * lowercase hex.
 */
package belvadex.core.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class OperatingSystem
{
    static public boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
    static public InputStream toStream(byte[] bytes)
    {
        return new ByteArrayInputStream(bytes);
    }
    static public String toHex(byte[] bytes)
    {
        StringBuffer buf = new StringBuffer();
        for( byte b : bytes )
            buf.append(String.format("%02x", b & 0xff));
        return buf.toString();
    }
}
