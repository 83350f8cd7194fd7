package obladex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Translation table loaded from properties files; lookup falls back to a hint taken from the key
 * when no entry exists.
 */
public class Dictionary
{
    public Dictionary(String prepend)
    {
        m_Prepend = prepend;
    }

    /**
     * The file is read as UTF-8; any IOException, including a missing file, only logs a message
     * and returns false.
     */
    public boolean load(File file)
    {
        try
        {
            // The reader is never closed.
            InputStreamReader rd = new InputStreamReader(new FileInputStream(file), "UTF-8");

            m_Properties.load(rd);
        }
        catch(IOException e)
        {
            System.out.println(m_Prepend + " find locale file '" + file.getAbsolutePath() + "'");
            return false;
        }

        return true;
    }

    /**
     * Reads from a classpath resource with Properties.load, which uses ISO-8859-1, unlike the file
     * loader above.
     */
    public boolean load(Class cls, String localeFile)
    {
        InputStream in = cls.getResourceAsStream(localeFile);

        if(in == null)
        {
            System.out.println(m_Prepend + " find locale '" + localeFile + "' for class '" + cls.getCanonicalName() + "'");
            return false;
        }

        try
        {
            m_Properties.load(in);
        }
        catch(IOException e)
        {
            return false;
        }

        return true;
    }

    public boolean load(String className, String localeFile)
    {
        try
        {
            Class cls = getClass().getClassLoader().loadClass(className);
            return load(cls, localeFile);
        }
        catch(Exception e)
        {
            System.out.println(m_Prepend + " find class '" + className + "' for locale '" + localeFile + "'");
            return false;
        }
    }

    /**
     * Returns the stored translation for the key, or else the hint. The hint is the text
     * after "!" if the key starts with "!", otherwise the key up to its first single º.
     */
    public String lookup(String key)
    {
        if(key == null) return null;

        String translation;
        boolean capture = true;
        String hint;

        if(key.startsWith("!"))
        {
            hint = key.substring(1);
        }
        else
        {
            // The hint is the text before the first single º; a doubled ºº stands for one º.

            int p = -1;
            hint = key;

            // Example: key "aººbºc" gives the hint "aºb", because the doubled º is reduced to one
            // and the single º ends the hint.
            while((p = hint.indexOf("º", p + 1)) >= 0)
            {
                // Doubled º?
                if(p + 1 < hint.length())
                {
                    char c = hint.charAt(p + 1);

                    if(c == 'º')
                    {
                        // Removing one º shifts the following text left, so the next search from p
                        // + 1 starts after the º that is kept.
                        hint = hint.substring(0, p) + hint.substring(p + 1);
                        continue;
                    }
                }

                hint = hint.substring(0, p);
                break;
            }
        }

        // Escape the key the way a properties file writes it, for the capture line; the look-up
        // below uses the key as given, because Properties.load stores keys unescaped.

        StringBuffer encoded = new StringBuffer();
        for(int i = 0; i < key.length(); ++i)
        {
            char c = key.charAt(i);

            if((c < 0x20) || (c > 0x7e))
            {
                encoded.append("\\u");
                encoded.append(String.format("%04X", (int)c));
            }
            else
            {
                if((c == ' ') || (c == ':') || (c == '=') || (c == '#'))
                {
                    encoded.append('\\');
                }

                encoded.append(c);
            }
        }

        // When capturing is on, each looked-up key is written with its hint as a properties line;
        // an empty hint is skipped.
        if(capture && (m_CaptureTranslation != null) && !hint.isEmpty())
        {
            m_CaptureTranslation.println(encoded + " = " + hint);
        }

        translation =
                m_Properties.getProperty(key);

        if(translation != null) return translation;
        return hint;
    }

    public PrintStream m_CaptureTranslation = null;

    private Properties m_Properties = new Properties();
    private String m_Prepend = "";
}
