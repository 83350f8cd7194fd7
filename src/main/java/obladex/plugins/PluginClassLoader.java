/*
 * Loads plugin classes child-first, from absolute .class, .jar and .java paths registered through
 * the add methods, before falling back to the parent loader. A lookup tries the plugin home
 * directory, then the cache directory, then each registered jar in the order it was added.
 * findPluginClasses walks the registered class files and every class entry of each jar, loads each
 * one through this loader, and keeps those assignable to Plugin. Files must therefore be
 * registered before classes are loaded or searched for. Directory paths are joined by plain string
 * concatenation, so the stored directories must already end in a separator.
 */
package obladex.plugins;

import com.obladex.plugin.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginClassLoader extends ClassLoader
{
    /**
     * These are joined by string concatenation; for example plugins "/p/" plus home "h/" plus
     * "a/b/C.class" gives "/p/h/a/b/C.class".
     */
    private String m_DataDir, m_PluginsDir, m_CacheDir, m_HomeDir;
    private LinkedList<String> m_ClassFiles = new LinkedList<>();
    private LinkedList<String> m_JarFiles = new LinkedList<>();
    private LinkedList<String> m_JavaFiles = new LinkedList<>();

    public PluginClassLoader(String p_PluginDir, String p_CacheDir, String p_DataDir,
                             String p_HomeDir)
    {
        // The parent is the loader of this class; it serves super.loadClass and super.getResource
        // when no plugin file matches.
        super(PluginClassLoader.class.getClassLoader());
        m_HomeDir = p_HomeDir;
        m_PluginsDir = p_PluginDir;
        m_CacheDir = p_CacheDir;
        m_DataDir = p_DataDir;
    }

    public String getPluginHomeDir() { return m_HomeDir; }

    public String getDataDirPath()
    {
        return m_DataDir;
    }
    public String getPluginsDirPath()
    {
        return m_PluginsDir;
    }

    /**
     * toArray returns a new array, so changing it does not alter the registered list.
     */
    public String[] getJars()
    {
        return m_JarFiles.toArray(new String[0]);
    }

    public String[] getJavaFiles()
    {
        return m_JavaFiles.toArray(new String[0]);
    }

    public String[] getClassFiles()
    {
        return m_ClassFiles.toArray(new String[0]);
    }

    /**
     * Checks run in order absolute, exists, extension, and the extension match is case-sensitive.
     * Duplicates are accepted and stored twice.
     */
    public void addJarFile(String p_JarFilePath) {
        if (!new File(p_JarFilePath).isAbsolute())
            throw new IllegalArgumentException("addJarFile: absolute path expected'" + p_JarFilePath + "'");
        if (!new File(p_JarFilePath).exists())
            throw new IllegalArgumentException("addJarFile: file does not exist'" + p_JarFilePath + "'");
        if (!p_JarFilePath.endsWith(".jar"))
            throw new IllegalArgumentException("addJarFile: .jar file expected'" + p_JarFilePath + "'");
        m_JarFiles.add(p_JarFilePath);
    }

    public void addClassFile(String p_ClassFilePath) {
        if (!new File(p_ClassFilePath).isAbsolute())
            throw new IllegalArgumentException("addClassFile: absolute path expected'" + p_ClassFilePath + "'");
        if (!new File(p_ClassFilePath).exists())
            throw new IllegalArgumentException("addClassFile: file does not exist '" + p_ClassFilePath + "'");
        if (!p_ClassFilePath.endsWith(".class"))
            throw new IllegalArgumentException("addClassFile: .class file expected'" + p_ClassFilePath + "'");
        m_ClassFiles.add(p_ClassFilePath);
    }

    public void addJavaFile(String p_JavaFilePath) {
        if (!new File(p_JavaFilePath).isAbsolute())
            throw new IllegalArgumentException("addJavaFile: absolute path expected'" + p_JavaFilePath + "'");
        if (!new File(p_JavaFilePath).exists())
            throw new IllegalArgumentException("addJavaFile: file does not exist '" + p_JavaFilePath + "'");
        if (!p_JavaFilePath.endsWith(".java"))
            throw new IllegalArgumentException("addJavaFile: .java file expected'" + p_JavaFilePath + "'");
        m_JavaFiles.add(p_JavaFilePath);
    }

    @Override
    protected Class<?> loadClass(String p_Name, boolean p_Resolve) throws ClassNotFoundException {
        Class l_Class = findLoadedClass(p_Name);
        if (l_Class == null) {
            l_Class = searchPluginFilesForClass(p_Name);
            if (l_Class != null) {
                if (p_Resolve)
                {
                    resolveClass(l_Class);
                }
                return l_Class;
            }
            // The parent is also reached when a plugin file was found but defineClass failed,
            // because the search returns null in that case too.
            return super.loadClass(p_Name, p_Resolve);
        }
        return l_Class;
    }

    @Override
    public URL getResource(String p_ResourceRelativePath)
    {
        try
        {
            // Resources are looked up only under the plugin home directory, not the cache
            // directory, before the parent is asked.
            File l_Resource = new File(m_PluginsDir + m_HomeDir + p_ResourceRelativePath);
            if (l_Resource.exists())
                return l_Resource.toURI().toURL();
            else
                return super.getResource(p_ResourceRelativePath);
        }
        catch (Exception p_Ex)
        {
            // Any failure here, such as a bad URL, is printed and reported as "not found" by
            // returning null.
            p_Ex.printStackTrace();
            return null;
        }
    }

    private String classToFileName(String p_ClassName)
    {
        // Example: "a.b.C" becomes "a/b/C.class"; '/' works for both File paths and jar entries.
        return p_ClassName.replace('.', '/') + ".class";
    }

    /**
     * Returns null when nothing is found and also on any read or define error, which is printed.
     * The first hit wins, in the order home directory, cache directory, then jars in registration
     * order.
     */
    public Class searchPluginFilesForClass(String p_ClassName) {
        InputStream l_BytesStream = null;
        ZipFile l_Zipfile = null;
        try
        {
            int l_Length = 0;
            String l_ClassName = classToFileName(p_ClassName);
            File l_ClassFile = new File(m_PluginsDir + m_HomeDir + l_ClassName);
            if (l_ClassFile.exists())
            {
                l_BytesStream = new FileInputStream(l_ClassFile);
                // The file length is cast to int and sets the exact size of the buffer filled
                // below.
                l_Length = (int) l_ClassFile.length();
            }
            else
            {
                File l_CacheClassFile = new File(m_CacheDir + m_HomeDir + l_ClassName);
                if (l_CacheClassFile.exists())
                {
                    l_BytesStream = new FileInputStream(l_CacheClassFile);
                    l_Length = (int) l_CacheClassFile.length();
                }
                else
                {
                    ZipEntry l_Entry = null;
                    for (String l_JarFileName : m_JarFiles)
                    {
                        // Each lookup reopens every jar in turn. A jar without the entry is closed
                        // at once, while the one holding it stays open until its bytes are read.
                        l_Zipfile = new ZipFile(new File(l_JarFileName));
                        l_Entry = l_Zipfile.getEntry(l_ClassName);
                        if (l_Entry != null)
                        {
                            l_BytesStream = l_Zipfile.getInputStream(l_Entry);
                            l_Length = (int) l_Entry.getSize();
                            break;
                        }
                        l_Zipfile.close();
                    }
                }
            }
            if (l_BytesStream != null) {
                byte[] l_ClassData = new byte[l_Length];
                // read may return fewer bytes than requested, so pos advances by each returned
                // count until l_Length bytes are in the buffer.
                for (int pos = 0; pos < l_Length; pos += l_BytesStream.read(l_ClassData, pos, l_Length - pos))
                    ;
                l_BytesStream.close();
                if (l_Zipfile != null)
                    l_Zipfile.close();
                try
                {
                    // A rejected definition, for instance a class of this name already defined
                    // here, is printed, and the method then falls through to return null.
                    return defineClass(p_ClassName, l_ClassData, 0, l_ClassData.length);
                }
                catch (Throwable p_Exception)
                {
                    p_Exception.printStackTrace();
                }
            }
        }
        catch (Exception p_Exception)
        {
            p_Exception.printStackTrace();
        }
        finally
        {
            // Closes the stream on every path, including after an exception.
            try
            {
                if (l_BytesStream != null)
                    l_BytesStream.close();
            } catch (IOException p_Exception)
            {
                p_Exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads through this loader's own loadClass and keeps the class only if it is assignable to
     * Plugin. Any lookup or linkage failure is logged and turned into null.
     */
    private Class tryToLoadPlugin(String p_ClassName)
    {
        Class l_Class = null;

        try
        {
            l_Class = loadClass(p_ClassName);

            // This test is also true for Plugin itself, not only for its subtypes.
            if ( Plugin.class.isAssignableFrom(l_Class) == true )
            {
                System.out.println("...load plugin: "+p_ClassName);
                return l_Class;
            }
            System.out.println("!isAssignableFrom( "+l_Class.getCanonicalName()+")");
            l_Class = null;
        }
        catch (ClassNotFoundException p_Ex)
        {
            System.out.println("ClassNotFoundException "+p_ClassName);
            l_Class = null;
        }
        catch (NoClassDefFoundError p_Ex)
        {
            System.out.println("NoClassDefFoundError "+p_ClassName);
            l_Class = null;
        }
        catch ( Exception p_Ex )
        {
            p_Ex.printStackTrace();
            l_Class = null;
        }

        return l_Class;
    }

    private String fileToClassName(String p_FileName)
    {
        if (!p_FileName.endsWith(".class"))
            throw new IllegalArgumentException(".class file expected'" + p_FileName + "'");
        // Drops the six characters of ".class" and turns the platform separator into dots,
        // escaping it for the regex; for example "a/b/C.class" on Unix becomes "a.b.C".
        return p_FileName.substring(0, p_FileName.length()-6).replaceAll("\\" + File.separator, ".") ;
    }

    public LinkedList<Class> findPluginClasses()
    {
        LinkedList<Class> m_PluginClasses = new LinkedList<>();

        // find plugins in directories
        for (String l_ClassPath : m_ClassFiles)
        {
            String l_RelativePath = null;

            String l_PluginHomePath = m_PluginsDir+m_HomeDir;
            String l_PluginCachePath = m_CacheDir+m_HomeDir;

            if (l_ClassPath.startsWith(l_PluginHomePath) == true)
                l_RelativePath = l_ClassPath.substring(l_PluginHomePath.length());

            // The cache prefix is tested second, so when both prefixes match, the cache-relative
            // path wins. A path under neither directory is skipped silently.
            if (l_ClassPath.startsWith(l_PluginCachePath) == true)
                l_RelativePath = l_ClassPath.substring(l_PluginCachePath.length());

            if ( l_RelativePath != null )
            {
                Class l_Class = tryToLoadPlugin(fileToClassName(l_RelativePath));
                if (l_Class != null)
                {
                    m_PluginClasses.add(l_Class);
                }
            }
        }

        // find plugins in jars
        for (String l_JarPath : m_JarFiles){
            try{
                // An IOException on a jar is printed and only that jar is skipped.
                ZipFile l_ZipFile = new ZipFile(new File(l_JarPath));
                Enumeration l_Entries = l_ZipFile.entries();
                while (l_Entries.hasMoreElements()) {

                    String l_Entry = ((ZipEntry) l_Entries.nextElement()).getName();

                    // Every class entry is tried, so each class in the jar gets loaded; classes
                    // that are not plugins are simply not collected.
                    if (!l_Entry.endsWith(".class")) continue;
                    int l_EndIndex = l_Entry.length() - 6;
                    l_Entry = l_Entry.substring(0, l_EndIndex);
                    // jar entries use '/' as separator, class names use '.'
                    l_Entry = l_Entry.replace("/", ".");

                    Class l_Class = tryToLoadPlugin(l_Entry);
                    if (l_Class != null)
                    {
                        m_PluginClasses.add(l_Class);
                    }
                }
                l_ZipFile.close();
            }
            catch (IOException p_Exception)
            {
                p_Exception.printStackTrace();
            }
        }
        // Registered class files come first, then jar classes. A class reached both as a file and
        // as a jar entry is returned by findLoadedClass the second time, so it appears twice in
        // the list.
        return m_PluginClasses;
    }
}
