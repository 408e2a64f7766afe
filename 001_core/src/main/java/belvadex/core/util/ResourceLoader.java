/*
 * Opens classpath resources through this class and turns a missing resource into an IOException
 * instead of a null stream. loadResourceBytes reads a resource fully and closes it.
 */
package belvadex.core.util;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader
{
    static public InputStream openResource(String path) throws IOException
    {
        InputStream is = ResourceLoader.class.getResourceAsStream(path);
        if( is == null )
            throw new IOException("resource not found: " + path);
        return is;
    }
    static public byte[] loadResourceBytes(String path) throws IOException
    {
        try( InputStream is = openResource(path) ) {
            return is.readAllBytes();
        }
    }
}
