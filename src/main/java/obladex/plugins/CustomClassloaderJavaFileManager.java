/*
 * Wraps a StandardJavaFileManager and forwards nearly every call to it, except package listing and
 * binary-name inference. Those two calls first consult a PackageInternalsFinder built over the
 * class loader given to the constructor. For list, the finder's result is used whenever it is
 * non-empty, and the standard manager is asked only otherwise. For inferBinaryName, a
 * CustomJavaFileObject answers for itself. flush and close do nothing, so the wrapped manager's
 * lifetime is left to whoever created it.
 */
package obladex.plugins;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

public class CustomClassloaderJavaFileManager implements JavaFileManager
{
    public CustomClassloaderJavaFileManager(
        ClassLoader p_Loader,
        StandardJavaFileManager p_Manager)
    {
        standardFileManager = p_Manager;
        // The loader is used only to build the finder; class-loader requests made through
        // getClassLoader still go to the standard manager.
        finder = new PackageInternalsFinder(p_Loader);
    }

    /**
     * A no-op: nothing is flushed on the wrapped manager.
     */
    @Override public void flush() throws IOException { }

    /**
     * A no-op: the wrapped standard manager is not closed here, so its owner must close it.
     */
    @Override public void close() throws IOException { }

    @Override
    public Iterable<JavaFileObject> list(JavaFileManager.Location p_Location, String p_Package, Set<JavaFileObject.Kind> p_Kinds,
        boolean p_IncludeSubPackages) throws IOException
    {
        // The finder is queried by package name alone, so the location, kinds and sub-package flag
        // play no part in this lookup.
        Iterable l_Result = finder.find(p_Package);

        // Any non-empty finder result is returned as is, whatever location was asked for. Only
        // when the finder yields nothing does the standard manager list the package.
        if (l_Result.iterator().hasNext())
            return l_Result;

        return standardFileManager.list(p_Location, p_Package, p_Kinds, p_IncludeSubPackages);
    }

    @Override
    public int isSupportedOption(String p_Option)
    {
        return standardFileManager.isSupportedOption(p_Option);
    }

    @Override
    public boolean hasLocation(JavaFileManager.Location p_Location)
    {
        return standardFileManager.hasLocation(p_Location);
    }

    @Override public ClassLoader getClassLoader(JavaFileManager.Location location) { return standardFileManager.getClassLoader(location); }

    @Override public String inferBinaryName(JavaFileManager.Location p_Location, JavaFileObject p_File)
    {
        // A CustomJavaFileObject reports its own binary name; only other file objects are handed
        // to the standard manager.
        if (p_File instanceof CustomJavaFileObject)
            return ((CustomJavaFileObject)p_File).binaryName();
        return standardFileManager.inferBinaryName(p_Location, p_File);
    }

    @Override
    public boolean isSameFile(FileObject p_A, FileObject p_B)
    {
        return standardFileManager.isSameFile(p_A, p_B);
    }

    @Override
    public boolean handleOption(String p_Current, Iterator<String> p_Remaining)
    {
        return standardFileManager.handleOption(p_Current, p_Remaining);
    }

    @Override
    public JavaFileObject getJavaFileForInput(JavaFileManager.Location p_Location, String p_ClassName, JavaFileObject.Kind p_Kind)
        throws IOException
    {
        return standardFileManager.getJavaFileForInput(p_Location, p_ClassName, p_Kind);
    }

    @Override public JavaFileObject getJavaFileForOutput(JavaFileManager.Location p_Location, String p_ClassName, JavaFileObject.Kind p_Kind,
        FileObject p_Sibling) throws IOException
    {
        return standardFileManager.getJavaFileForOutput(p_Location, p_ClassName, p_Kind, p_Sibling);
    }

    @Override public FileObject getFileForInput(JavaFileManager.Location p_Location, String p_PackageName, String p_RelativeName)
        throws IOException
    {
        return standardFileManager.getFileForInput(p_Location, p_PackageName, p_RelativeName);
    }

    @Override
    public FileObject getFileForOutput(JavaFileManager.Location p_Location, String p_PackageName, String p_RelativeName, FileObject p_Sibling)
        throws IOException
    {
        return standardFileManager.getFileForOutput(p_Location, p_PackageName, p_RelativeName, p_Sibling);
    }

    /**
     * Module queries are delegated unchanged to the standard manager.
     */
    @Override public Iterable<Set<JavaFileManager.Location>> listLocationsForModules(JavaFileManager.Location location)
        throws IOException
    { return standardFileManager.listLocationsForModules(location); }

    @Override public String inferModuleName(JavaFileManager.Location location) throws IOException
    { return standardFileManager.inferModuleName(location); }

    private final StandardJavaFileManager standardFileManager;
    private final PackageInternalsFinder finder;

}
