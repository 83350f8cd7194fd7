/*
 * Lists the class files directly inside one package as a class loader sees them, each wrapped as a
 * CustomJavaFileObject that carries its binary name. find asks the loader for every resource URL
 * of the package path and picks a listing by protocol: folder URLs are listed on disk, jar URLs by
 * scanning every entry of that jar. Results from all roots go into one list in the loader's order,
 * and URLs of any other protocol are skipped.
 */
package obladex.plugins;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import javax.tools.JavaFileObject;

/**
 * Lists the class files of one package as a class loader sees them, from both class folders
 * ("file:") and jars ("jar:"), so javac can resolve classes through that loader.
 */
public class PackageInternalsFinder
{
    public PackageInternalsFinder(ClassLoader p_Loader)
    {
        m_ClassLoader = p_Loader;
    }

    /**
     * Sub-packages are not listed, only the class files directly in the package.
     */
    public List<JavaFileObject> find(String p_PackageName) throws IOException
    {
        // Turns "a.b" into "a/b", the resource name form that getResources expects.
        String l_PackagePath = p_PackageName.replace('.', '/');

        List<JavaFileObject> l_Result = new ArrayList<JavaFileObject>();

        Enumeration<URL> l_Urls = m_ClassLoader.getResources(l_PackagePath);
        while (l_Urls.hasMoreElements())
        {
            URL l_Url = l_Urls.nextElement();
            if ("file".equals(l_Url.getProtocol()))
                listFolder(p_PackageName, l_Url, l_Result);
            else if ("jar".equals(l_Url.getProtocol()))
                listJar(l_Url, l_Result);
        }
        return l_Result;
    }

    private void listFolder(String p_PackageName, URL p_Url, List<JavaFileObject> p_Result) throws IOException
    {
        File l_Folder;
        try
        {
            l_Folder = new File(p_Url.toURI());
        }
        catch (URISyntaxException p_Ex)
        {
            throw new IOException(p_Ex);
        }

        // listFiles gives null when the path is not a readable folder, and then nothing is added.
        File[] l_Files = l_Folder.listFiles();
        if (l_Files == null)
            return;

        for (File l_File : l_Files)
        {
            String l_Name = l_File.getName();
            // Cuts the six characters of ".class", so "Foo.class" in package a.b gets the binary
            // name "a.b.Foo".
            if (l_File.isFile() && l_Name.endsWith(".class"))
                p_Result.add(new CustomJavaFileObject(p_PackageName + "." + l_Name.substring(0, l_Name.length() - 6), l_File.toURI()));
        }
    }

    private void listJar(URL p_Url, List<JavaFileObject> p_Result) throws IOException
    {
        // "jar:file:/x/app.jar!/a/b" : the part before "!" names the jar, the entry name is "a/b"
        String l_JarUri = p_Url.toExternalForm().split("!")[0];

        // The connection gives the package's entry name inside the jar, e.g. "a/b".
        JarURLConnection l_Connection = (JarURLConnection)p_Url.openConnection();
        String l_PackageEntry = l_Connection.getEntryName();
        // Without the trailing "/", the prefix test would also accept a sibling package, e.g.
        // "a/bc/X.class" for "a/b".
        if (!l_PackageEntry.endsWith("/"))
            l_PackageEntry += "/";

        Enumeration<JarEntry> l_Entries = l_Connection.getJarFile().entries();
        while (l_Entries.hasMoreElements())
        {
            String l_Name = l_Entries.nextElement().getName();
            // A "/" after the prefix marks a sub-package entry such as "a/b/c/X.class", which is
            // left out.
            if (l_Name.startsWith(l_PackageEntry) && l_Name.endsWith(".class") && l_Name.indexOf('/', l_PackageEntry.length()) < 0)
            {
                String l_BinaryName = l_Name.substring(0, l_Name.length() - 6).replace('/', '.');
                // Joins the jar part and the entry name, so openInputStream on the result reads
                // just this entry.
                p_Result.add(new CustomJavaFileObject(l_BinaryName, URI.create(l_JarUri + "!/" + l_Name)));
            }
        }
    }

    private final ClassLoader m_ClassLoader;
}
