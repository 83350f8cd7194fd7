package obladex.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;

import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.tools.JavaFileObject;

/**
 * A class file found by PackageInternalsFinder, in a folder ("file:") or a jar ("jar:"), that
 * knows its own binary name. It is only read, never written.
 */
public class CustomJavaFileObject implements JavaFileObject
{
    /**
     * Only read through openInputStream; the openers for writing and for text always throw.
     */
    public CustomJavaFileObject(String p_BinaryName, URI p_Uri)
    {
        m_BinaryName = p_BinaryName;
        m_Uri = p_Uri;
        // a "jar:" URI is opaque and has no path, its entry follows "!"
        m_Name = p_Uri.getPath() != null ? p_Uri.getPath() : p_Uri.getSchemeSpecificPart();
    }

    public String binaryName()
    {
        return m_BinaryName;
    }

    @Override public URI toUri() { return m_Uri; }

    @Override public String getName() { return m_Name; }

    @Override
    public InputStream openInputStream() throws IOException
    {
        // URL handles both the "file:" and the "jar:" scheme, so one call covers folders and jars.
        return m_Uri.toURL().openStream();
    }

    @Override public OutputStream openOutputStream() { throw new UnsupportedOperationException(); }

    @Override public Reader openReader(boolean p_IgnoreEncodingErrors) { throw new UnsupportedOperationException(); }

    @Override public CharSequence getCharContent(boolean p_IgnoreEncodingErrors) { throw new UnsupportedOperationException(); }

    @Override public Writer openWriter() { throw new UnsupportedOperationException(); }

    /**
     * 0 stands for an unknown modification time.
     */
    @Override public long getLastModified() { return 0; }

    /**
     * Nothing is ever removed, so this always reports false.
     */
    @Override public boolean delete() { return false; }

    @Override public Kind getKind() { return Kind.CLASS; }

    @Override
    public boolean isNameCompatible(String p_SimpleName, Kind p_Kind)
    {
        // Only class files match, and only on a whole name segment: "Foo" matches "a/b/Foo.class"
        // but not "a/b/BarFoo.class".
        String l_BaseName = p_SimpleName + p_Kind.extension;
        return p_Kind == Kind.CLASS && (l_BaseName.equals(m_Name) || m_Name.endsWith("/" + l_BaseName));
    }

    /** unknown for a class file, as for any JavaFileObject that cannot tell */
    @Override public NestingKind getNestingKind() { return null; }

    @Override public Modifier getAccessLevel() { return null; }

    @Override public String toString() { return m_Uri.toString(); }

    private final String m_BinaryName;
    private final URI m_Uri;
    private final String m_Name;
}
