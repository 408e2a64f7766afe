/*
 * Looks up translated interface texts by key in a per-language properties resource. The resource
 * is loaded on the first lookup and cached in a static field until setLanguage clears it.
 */
package belvadex.core;

import belvadex.core.util.ResourceLoader;

import java.io.InputStreamReader;
import java.util.Properties;

public class Language
{
    // 0 Spanish (the language of the code's own messages), 1 English
    static private int language = 0;
    static private Properties texts = null;

    String text;
    protected Language(String text)
    {
        this.text = text;
    }
    public String getText()
    {
        return text;
    }
    static public void setLanguage(int lang)
    {
        language = lang;
        texts = null;
    }
    static public Language get(String key)
    {
        if( texts == null )
        {
            texts = new Properties();
            try {
                texts.load(new InputStreamReader(
                    ResourceLoader.openResource("/resources/lang" + language + ".properties"), "UTF-8"));
            }
            catch(Exception ex) { TraceLog.logError("Language exception", ex); }
        }
        // A missing key returns the key itself. If loading failed, texts stays an empty
        // Properties, so every key comes back unchanged until setLanguage is called.
        return new Language(texts.getProperty(key, key));
    }
}
