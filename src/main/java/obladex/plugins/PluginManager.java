package obladex.plugins;

import com.obladex.plugin.MachController;
import com.obladex.plugin.Plugin;

import obladex.Dictionary;
import obladex.Main;
import obladex.PluginMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Loads plugins from one sub-folder per plugin under the user's OblaDex plugins directory, each
 * with its own PluginClassLoader, and keeps the instances in load order.
 */
public class PluginManager {

    private String m_LastInitError;

    /** First-loaded is first here */
    private LinkedHashMap<String, Plugin> m_Plugins = new LinkedHashMap<String, Plugin>();
    private LinkedList<PluginClassLoader> m_PluginClassLoaders = new LinkedList<PluginClassLoader>();
    
    private String m_PluginsDir;  // stores .jar and .java
    private String m_CacheDir;    // stores compiled file .class
    private String m_DataDir;     // stores plugin data files

    /**
     * Filled by loadPluginClasses and consumed by instantiatePlugins, so loading must run first.
     */
    private LinkedList<Class> m_PluginClasses = new LinkedList<Class>();
    private Hashtable<Class, Dictionary> m_Dictionaries = new Hashtable<Class, Dictionary>();
    
    // a map from any number of plugin classes to one resourceloader class which is to be used
    // for all these plugin classes
    private Hashtable<Class, Class> m_ResourceLoaders = new Hashtable<Class, Class>();

    /**
     * Only the plugins and cache directories are created here; the data directory is created per
     * plugin by getPluginDataFilePath.
     */
    public PluginManager() {
        
        String home = System.getProperty("user.home") + File.separator + "OblaDex" + File.separator;
        m_PluginsDir = home + "plugins" + File.separator;
        m_CacheDir = home + "plugins-cached" + File.separator;
        m_DataDir = home + "plugins-data" + File.separator;

        // ensure plugin directory exists
        if (!new File(m_PluginsDir).exists()) {
            if (!new File(m_PluginsDir).mkdirs())
                System.err.println("Failed to create '" + m_PluginsDir + "'");
        }
        // ensure plugin cache directory exists
        if (!new File(m_CacheDir).exists()) {
            if (!new File(m_CacheDir).mkdirs())
                System.err.println("Failed to create '" + m_CacheDir + "'");
        }
    }

    public String getPluginsDir() {
        return m_PluginsDir;
    }

    public Dictionary getDictionary(Class clz) {
        return m_Dictionaries.get(clz);
    }

    public Class getResourceLoaderClass(Class clz) {
        return m_ResourceLoaders.get(clz);
    }

    public String getLastInitError() {
        return m_LastInitError;
    }

    private Plugin createPlugin() {
        return new Plugin() {
            public void onLoad() {
                System.out.println("Load plugin " + getClass().getName());
            }

            public void onLoadDocument() {
            }
        };
    }

    /**
     * Copies the bundled plugin-classes jar into the cache directory and returns its path for the
     * compile class path. If the resource is absent the path is still returned without the file
     * being written; on an I/O error "" is returned.
     */
    private String installPlugInClasssesJar() {
        try {
            String name = "OblaDex-plugin-classes.jar";
            String localPath = m_CacheDir + name;
            
            InputStream stream = Main.class.getResourceAsStream(name);
            if (stream != null) {
                int rc;
                byte[] buffer = new byte[128*1024];
                FileOutputStream out = new FileOutputStream(localPath);
                while ( (rc = stream.read(buffer)) > 0)
                    out.write(buffer, 0, rc);
                out.close();
                stream.close();
            }
            return localPath;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Compiles one .java file into the cache directory unless a newer .class already exists, then
     * registers the class file with the loader. Returns true after a failed compilation too; false
     * only when no compiler is available or an exception is thrown.
     */
    public boolean compilePlugin(PluginClassLoader pluginloader, String file) throws NoClassDefFoundError {
        try {
            if (!file.endsWith(".java"))
                throw new IllegalArgumentException(".java file expected");

            // Strips the plugins dir and the plugin's home dir prefix, e.g. ".../plugins/" +
            // "foo/" + "a/B.java" gives "a/B.java", so the file must lie under both.
            String classFile = file.substring(m_PluginsDir.length() + pluginloader.getPluginHomeDir().length());
            // Replaces the 5-character ".java" suffix, giving "a/B.class".
            classFile = classFile.substring(0, classFile.length() - 5) + ".class";

            String outputdir = m_CacheDir + pluginloader.getPluginHomeDir();
            File F = new File(outputdir + classFile);
            File F2 = new File(file);
            if (F.exists()) {
                // Equal timestamps count as stale and trigger a recompile.
                if (F.lastModified() > F2.lastModified()) {
                    // .class file found and its date is beyond date of .java source:
                    pluginloader.addClassFile(outputdir + classFile);
                    return true;
                } else {
                    System.out.println("...class file for '" + file + "' is stale, compiling from source...");
                }
            } else {
                System.out.println("...class file  for '" + file + "' missing, compiling from source...");
            }
            // .class file does not exist or .java source is newer than .class file...

            String cachedJar = m_CacheDir + "OblaDex-plugin-classes.jar";

            String classPath = installPlugInClasssesJar();

            // ensure sub-folders exist
            new File(outputdir).mkdirs();

            List<String> options = new ArrayList<String>();

            // The application class path comes first, then the plugin-classes jar, then the
            // plugin's own jars.
            classPath = System.getProperty("java.class.path") + File.pathSeparator + classPath;

            for (String S : pluginloader.getJars())
                classPath += File.pathSeparator + S;

            options.addAll(Arrays.asList("-classpath", classPath, "-d", outputdir));

            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            if (compiler == null) {
                System.err.println("Java compiler not available!");
                return false;
            }

            // install custom diagnostic listener, otherwise diagnostics goes to stderr
            DiagnosticListener<JavaFileObject> diagnosticListener = new DiagnosticListener<JavaFileObject>() {
                @Override
                public void report(Diagnostic<? extends JavaFileObject> diagnostic) {
                    // filter out this output that does not serve any purpose
                    if (diagnostic.getMessage(null).startsWith("No file system provider is available to handle this file:"))
                        return;

                    System.err.println("diagnostic '" + diagnostic.getMessage(null) + "'");
                }
            };

            StandardJavaFileManager standardfileManager = compiler.getStandardFileManager(diagnosticListener, null, null);
            CompilationTask compilationtask = compiler.getTask(
                    null,
                    new CustomClassloaderJavaFileManager(pluginloader, standardfileManager),
                    null,
                    options,
                    null,
                    standardfileManager.getJavaFileObjectsFromFiles(Arrays.asList(F2)));

            boolean status = compilationtask.call();
            if (status) {
                System.out.println("...... compiled OK");

                // class compiled, now register it so it can be part of this loader:
                pluginloader.addClassFile(outputdir + classFile);
            } else {
                System.err.println("...FAILED!");
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private String fileToClassName(String name) {
        if (name.endsWith(".class"))
            name = name.substring(0, name.length() - 6);
        else if (name.endsWith(".java"))
            name = name.substring(0, name.length() - 5);
        // The separator is escaped because it is used as a regex; on Windows a bare backslash
        // would be an invalid pattern.
        return name.replaceAll("\\" + File.separator, ".");
    }

    private String classToFileName(String name) {
        // The separator is used as a replacement string, where a backslash is special, so this
        // depends on the platform separator.
        return name.replaceAll("\\.", File.separator) + ".class";
    }

    /**
     * The directory argument must end with a separator, because child paths are built by plain
     * concatenation. Dot-files and dot-folders are skipped.
     */
    public void scanForPluginClasses(PluginClassLoader classloader, String directory) {
        String named[] = new File(directory).list();
        if (named != null) {
            for (String file : named) {
                if (file.startsWith("."))
                    continue;
                
                String path = directory + file;
                if (new File(path).isDirectory()) {
                    // recurse if sub-directory discovered:
                    scanForPluginClasses(classloader, path + File.separator);
                    continue;
                }

                if (path.endsWith(".java"))
                    classloader.addJavaFile(path);
                else if (path.endsWith(".class"))
                    classloader.addClassFile(path);
                else if (path.endsWith(".jar"))
                    classloader.addJarFile(path);
            }
        }
    }

    /**
     * Designate a resource loader class for the calling plug-in.
     */
    public void setResourceClass(Class loaderclz) {
        Class clz = getCallingPluginsClass();
        if (clz == null)
            throw new IllegalArgumentException("setResourceLoaderClass can only be called from within a plugin");
        setResourceLoaderClass(clz, loaderclz);
    }
    
    /**
     * Designate a resource loader class for the given plug-in class.
     */
    public void setResourceLoaderClass(Class clz, Class loaderclz) {
        m_ResourceLoaders.put(clz, loaderclz);
    }

    public Plugin getPlugin(String canname) {
        return m_Plugins.get(canname);
    }

    public void instantiatePlugins(String imagedir, PluginMethods pluginmethods, MachController mach) {
        // A duplicate class name only warns; the later instance is keyed by home dir plus name and
        // can replace an earlier entry with the same key.
        for (Class<?> plugclz : m_PluginClasses) {
            try {
                System.out.println("Instantiating plugin: '" + PluginManager.getPluginName(plugclz) + "'");

                for (Plugin pluginInst : m_Plugins.values()) {
                    if (pluginInst.getClass().getCanonicalName().equals(plugclz.getCanonicalName()))
                        System.err.println("...PLUGIN WARNING: plugin with class name '" + plugclz.getCanonicalName() + "' already loaded");
                }

                Plugin pluginInst = (Plugin)plugclz.getConstructor().newInstance();

                pluginInst.setMachController(mach);

                // Each plugin class gets its own strings.properties dictionary, loaded through
                // that class.
                Dictionary dictionary = new Dictionary("...did not"); 
                dictionary.load(pluginInst.getClass(), "strings.properties");
                m_Dictionaries.put(pluginInst.getClass(), dictionary);

                // register methods for this object
                pluginmethods.registerMethods(pluginInst);
                
                try {
                    pluginInst.onInit();
                    pluginInst.onLoad(getPluginDataFilePath(pluginInst));
                    
                    // A plugin is registered only after onInit and onLoad both succeed; on failure
                    // it stays out of m_Plugins and only the last error message is kept.
                    m_Plugins.put(getPluginHomeDir(pluginInst) + pluginInst.getClass().getCanonicalName(), pluginInst);
                } catch (IllegalArgumentException ex) {
                    // An IllegalArgumentException from the plugin is treated as a user-facing
                    // message and is not printed.
                    m_LastInitError = PluginManager.getPluginName(pluginInst) + " " + ex.getMessage();
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    System.err.println("...failed to initialize: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
                    m_LastInitError = PluginManager.getPluginName(pluginInst) + ex.getClass().getSimpleName() + " " + ex.getMessage();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** 
     * Returns the full path to the data file for this plugin instance.
     * This method will also ensure that the path gets created along the way.
     */
    public static String getPluginDataFilePath(Plugin pluginInst) {
        // only plugins loaded by a PluginClassLoader get a data path
        if (!(pluginInst.getClass().getClassLoader() instanceof PluginClassLoader))
            return null;

        PluginClassLoader pluginClassLoader = (PluginClassLoader)pluginInst.getClass().getClassLoader();
        String path = pluginClassLoader.getDataDirPath() + pluginClassLoader.getPluginHomeDir();
        new File(path).mkdirs();
        // The data file is named after the class's canonical name inside the plugin's own data
        // folder.
        return path + pluginInst.getClass().getCanonicalName();
    }

    /**
     * Returns null for a plugin not loaded by a PluginClassLoader, because the cast fails and the
     * exception is caught.
     */
    public static String getPluginHomeDir(Plugin pluginInst) {
        try {
            PluginClassLoader pluginClassLoader = (PluginClassLoader)pluginInst.getClass().getClassLoader();
            return pluginClassLoader.getPluginHomeDir();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the plugins' home directory, which is the sub-folder of the main plugins folder <i>m_PluginsDir</i>.
     */
    public static String getPluginHomeDirPath(Plugin pluginInst) {
        try {
            PluginClassLoader pluginClassLoader = (PluginClassLoader)pluginInst.getClass().getClassLoader();
            return pluginClassLoader.getPluginsDirPath() + pluginClassLoader.getPluginHomeDir();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getPluginName(Plugin pluginInst) {
        return getPluginName(pluginInst.getClass());
    }

    /**
     * Returns a more useful name which consists of the plugin home directory and the class name.
     */
    public static String getPluginName(Class clz) {
        ClassLoader classLoader = clz.getClassLoader();
        // Built-in plugins are named by class name alone; loaded ones are prefixed with their home
        // dir, e.g. "foo/" + "a.B".
        if (!(classLoader instanceof PluginClassLoader))
            return clz.getCanonicalName(); // default classloader
        else
            return ((PluginClassLoader)classLoader).getPluginHomeDir() + clz.getCanonicalName();
    }

    public void loadPluginClasses() {
        System.out.println("Scan for plugins in '" + m_PluginsDir + "'");
        
        String dirs[] = new File(m_PluginsDir).list();
        if (dirs != null) {
            for (String name : dirs) {
                if (name.startsWith("."))
                    continue;

                // each plugin sub-folder gets its own classloader:
                if (new File(m_PluginsDir + name).isDirectory()) {
                    try {
                        PluginClassLoader pluginclassloader = new PluginClassLoader(m_PluginsDir, m_CacheDir, m_DataDir, name + File.separator);
                        m_PluginClassLoaders.add(pluginclassloader);
                        String path = m_PluginsDir + name + File.separator;
                        scanForPluginClasses(pluginclassloader, path);
                    } catch (Exception ex) {
                          ex.printStackTrace();
                    }
                }
            }
        }

        // Compilation must finish for all loaders before findPluginClasses, because compiling adds
        // class files to the loaders.
        for (PluginClassLoader pluginloader : m_PluginClassLoaders) {
            String arr[] = pluginloader.getJavaFiles();
            for (String file : arr)
                compilePlugin(pluginloader, file);  // this may add classes to plugin loader
        }

        // instantiating of a plugin from a class requires knowledge of the .class file;
        for (PluginClassLoader pluginloader : m_PluginClassLoaders) {
            LinkedList<Class> pluginclzs = pluginloader.findPluginClasses();
            m_PluginClasses.addAll(pluginclzs);
        }

        // always add ellelio plugin
        m_PluginClasses.add(ellelio.Plugin.class);
    }

    public Collection<Plugin> getPlugins() {
        return m_Plugins.values();
    }

    /**
     * 
     * @return the most relevant plug-in Class that may be used to find a resource loader. 
     */
    public Class getCallingPluginsClass() {

        @SuppressWarnings("unused")
        long t1 = System.nanoTime();

        // Element 0 is getStackTrace itself; the loop starts at the outermost frame.
        StackTraceElement elists[] = Thread.currentThread().getStackTrace();
        Class ret = null;

        @SuppressWarnings("unused")
        ClassLoader obladex = this.getClass().getClassLoader();

        ClassLoader classloader = this.getClass().getClassLoader();
        // walk the stack from the outermost caller; the first class that the application's
        // classloader cannot load but a plugin's classloader can is returned
        search:
        for (int s = elists.length-1; s >= 0; s--) {
            StackTraceElement ste = elists[s];
            String canname = ste.getClassName();

            // first attempt using the classloader used to load obladex.jar 
            try {
                // Any class the application loader can resolve is skipped, so only plugin-only
                // classes can match.
                classloader.loadClass(canname);
                continue;
            } catch (ClassNotFoundException ex) {
                // don't fail here
            }
            // Only plugins already in m_Plugins are searched, so this returns null during a
            // plugin's own onInit or onLoad.
            for (Plugin plugin : m_Plugins.values()) {
                try {
                    ClassLoader want = plugin.getClass().getClassLoader();
                    ret = want.loadClass(canname);
                    break search;
                } catch (ClassNotFoundException ex) {
                    // keep trying
                }
            }
        }

        @SuppressWarnings("unused")
        long t2 = System.nanoTime();

        return ret;
    }
}
