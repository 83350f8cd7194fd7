/*
 * Starts the machine-control desktop application and holds the shared objects that the rest of the
 * program reaches through the static m_Main. main reads the machine configuration, detects the
 * operating system and install path, then on the Swing event thread builds a Main, the main
 * window, and the global keyboard and joystick hooks, and finally calls start. The constructor
 * must run in a fixed order: plugin classes are loaded before PluginMethods, the dictionary and
 * UWKit hooks are set up before plugins are instantiated, and the interpreter extensions come
 * last. start schedules a task on the event thread that applies the logging switches, notifies
 * change listeners, pushes the requested connection state to the controller and plugins, and can
 * start a cycle automatically. Static flags for the operating system and UI size are set in main
 * and read through the static getters.
 */
package obladex;

import builtin.BuiltInPlugins;

import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.OblaDex;
import com.obladex.plugin.Plugin;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.Translator;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ChangeListener;
import com.jogamp.opengl.JoglVersion;

import obladex.configfile.OldFormatConfiFileReader;
import obladex.gcode.FileReader;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Parser;
import obladex.plugins.PluginManager;

import graphics.GraphicsLoader;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

import swing.SwingWidgetFactory;

import brivatro.BrivaTroComm;
import brivatro.BrivaTroMotorController;

import allalio.MachSimulator;

public class Main
{
    /**
     * UI size chosen at startup: the UI_SIZE machine parameter, forced to 1 on small screens; 0
     * means the normal, non-compact layout.
     */
    private static int m_UIsize;

    /**
     * User-home based data directory, always ending with a separator; set in the constructor
     * before the logger and the dictionary use it.
     */
    public static String  m_HomeDir;
    /**
     * Directory for communication debug logs inside m_HomeDir; on Android the logger gets null
     * instead of this path.
     */
    public static String  m_DebugLogsDir;

    /**
     * Set from the constructor argument, not detected in main like the Windows and macOS flags.
     */
    private static boolean m_OSisAndroid;

    /**
     * Main string table, filled by loadDictionary and used by the UWKit translator for calls that
     * do not come from a plugin.
     */
    public Dictionary        m_Dictionary;

    /**
     * Path of the configuration file in use; the constructor overwrites it with the file main
     * chose.
     */
    public static String m_ConfigFile = "";

    /**
     * Shared logger for controller communication; start enables or disables it from the
     * TOAD4_COMM_LOG_ENABLE parameter.
     */
    public static ToadCommLogger m_ToadCommLogger;

    /**
     * Read once from the bundled properties resource, so it is "?.?.?.?" when that resource or key
     * is missing.
     */
    public final String m_VersionString;

    /**
     * Single instance, assigned first thing in the constructor and again in main from the
     * constructor's result; static helpers such as autoRun and launchSimulator depend on it.
     */
    public static Main               m_Main;
    /**
     * May be null: getJoystick returns null when a matching device is found but cannot be opened.
     */
    public static Joystick           m_Joystick;
    public        UserActions        m_Actions;

    public        PluginManager      m_PluginManager;
    public        PluginMethods      m_PluginMethods;

    public        MachController     m_MachController;
    public        MachState          m_ActualMachState;
    /**
     * Location of the running jar or bundle folder, worked out in main; the Windows file
     * association writes it into the registry.
     */
    private static String            m_MyPath;
    public        Interpreter        m_Interpreter;
    public        Parser             m_Parser;
    /**
     * Background compilation thread; start lowers its priority to two below the event thread's.
     */
    public        BackgroundCompiler m_Compiler;
    public        GCodeEditorPanel             m_GCodeEditor;
    public        StatusPanel        m_StatusPanel;
    public static ShortcutManager    m_ShortCutManager;
    public        PendantManager     m_PendantManager;
    public        PendantActions     m_PendantActions;
    public static MainWindow         m_MainWindow;
    /**
     * Set only after start returns, near the end of startup on the event thread.
     */
    public static boolean            m_Started;

    public JMenuItem m_NewMenuItem;
    public JMenuItem m_SaveMenuItem;
    public JMenuItem m_OpenMenuItem;
    public JMenuItem m_CloseMenuItem;
    public JMenuItem m_UndoMenuItem;
    public JMenuItem m_RedoMenuItem;
    public JMenuItem m_CopyMenuItem;
    public JMenuItem m_CutMenuItem;
    public JMenuItem m_PasteMenuItem;
    public ToolpathDisplayPanel m_ToolpathDisplayPanel;

    public JMenuBar m_MenuBar;

    /**
     * OS flags come from the os.name property in main; m_AutoRunEnabled is toggled by startAutoRun
     * and stopAutoRun and checked by the start task.
     */
    private static boolean   m_OSisWindows,
                             m_OSisMacOS,

                             m_NoJavaConsole,
                             m_DevelopmentMode,
                             m_AutoRunEnabled,
                             m_AutomaticTestMode;
    /**
     * Created once on the first toggle and reused afterwards; toggling only starts or stops it.
     */
    private static Timer     m_AutomaticTestModeSchedulerTimer;
    /**
     * Listeners added through addChangeListener; the start task calls each with a null event.
     */
    private LinkedList<ChangeListener> m_Listeners = new LinkedList<ChangeListener>();

    /**
     * True while Alt, Control and Meta are all held, refreshed on every key event seen by the
     * event-queue hook.
     */
    private static boolean m_IsSpecialDown;

    /**
     * Reflects the most recent key event only, so it stays stale until another key event arrives.
     */
    public static boolean isSpecialDown()
    {
        return(m_IsSpecialDown);
    }

    public static boolean isMacOS()
    {
        return(m_OSisMacOS);
    }
    
    public static boolean isWindows()
    {
        return(m_OSisWindows);
    }

    public static boolean isAndroid()
    {
        return(m_OSisAndroid);
    }

    /**
     * Listeners are kept in order and never removed; adding the same one twice makes it run twice.
     */
    public void addChangeListener(ChangeListener listener)
    {
        m_Listeners.add(listener);
    }

    // ------------------------------------------------------------------------------------------------

    public static boolean compactUI()
    {
        // Example: a screen smaller than 1280x800 sets m_UIsize to 1 in main, so this returns
        // true.
        return(m_UIsize != 0);
    }

    // ------------------------------------------------------------------------------------------------

    static void setLookAndFeel()
    {
        try
        {
            String lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();

            // The Nimbus class name replaces the cross-platform name fetched on the line before,
            // so Nimbus is the one applied.
            lookAndFeel = "javax.swing.plaf.nimbus.NimbusLookAndFeel";

            UIManager.setLookAndFeel(lookAndFeel);
			
            // Keeps the native window frame rather than one drawn by the look and feel.
            JFrame.setDefaultLookAndFeelDecorated(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the YES option does anything; cancelling the dialog leaves the program running with
     * nothing changed.
     */
    public void tryToQuit()
    {
        UWKit.showConfirmDialog("Quit OblaDex",
        "<b>Are you sure you want to Quit OblaDex?</b><br>"+
        "<br>"+
        "This will abort any machining operation in progress and<br>"+
        "lose unsaved machine setup information.<br>"
        ,"Yes",null,"Cancel",new DialogCallback()
        {
            @Override
            public void onClose(DialogOptions options)
            {
                if(options==DialogOptions.YES) // ask user to save changes or abort
                {
                    // Exit happens in the callback, so it runs only after every open source editor
                    // has been closed through its own save or discard prompt.
                    m_GCodeEditor.closeAllSourceCodeEditors(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                System.exit(0);
                            }
                        });
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------------

    private static void setWindowIcons(JFrame frame)
    {
        // Any failure, such as a missing icon resource, is printed and leaves the frame without
        // these icons, since setIconImages is never reached.
        try
        {
            java.util.List<Image> icons = new LinkedList<Image>();
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-32.png" )).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-64.png" )).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-128.png")).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-256.png")).getImage());
            icons.add(new ImageIcon(GraphicsLoader.class.getResource("OblaDex-logo-yellow-512.png")).getImage());
            // Several sizes are supplied so the platform can pick the best one for each place it
            // shows an icon.
            frame.setIconImages(icons);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------------

    private static void output(final InputStream in)
    {
        // Copies a child-process stream to standard output on its own thread, so that a full pipe
        // does not stall the child; both stdout and stderr of the child end up on System.out.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                // Reads one byte at a time and ends when read returns -1 at end of stream.
                byte[] bytes = new byte[1];
                int    n;

                try
                {
                    while((n = in.read(bytes)) >= 0) System.out.write(bytes);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        };
    
        // An error thrown in the copy loop is printed instead of going to the default handler.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                System.err.println("class Main: uncaught exception");
                e.printStackTrace();
            }
        });
    
        // The thread is not joined; the caller returns at once.
        t.start();
    }

    // ------------------------------------------------------------------------------------------------

    private static void exec(String[] command)
    {
        // Prints the command line with its arguments separated by spaces before running it.
        System.out.println("Executing ");
        for(int i=0; i<command.length; i++ ) System.out.print(command[i]+" ");
        System.out.println("");

        Process           process;
        PrintStream       os;
        InputStream       is,
                          err;

        try
        {
            // Starts the process and returns without waiting for it to finish; its output is
            // drained by two helper threads.
            process = Runtime.getRuntime().exec(command);
            os      = new PrintStream(process.getOutputStream());
            is      = process.getInputStream();
            err     = process.getErrorStream();

            // Both output and error streams are drained, one thread each.
            output(is);
            output(err);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers the .ecnc extension with this program under HKCR by running REG ADD four times; /f
     * overwrites existing entries without asking and /v "" targets each key's default value.
     */
    private static void setWindowsFileAssociaton()
    {
        try
        {
            final String progID = "obladex";

            // Maps the .ecnc extension to the "obladex" program ID.
            exec(new String[] {"REG","ADD","HKCR\\.ecnc"                            ,"/f","/v","\"\""           ,"/t","REG_SZ","/d",progID});
            // Gives the program ID a description shown for .ecnc files.
            exec(new String[] {"REG","ADD","HKCR\\"+progID                          ,"/f","/v","\"\""           ,"/t","REG_SZ","/d","\"OblaDex - machine configuration file\""});

            String iconPath = "\""+m_MyPath+"\",0"; // file name, then a comma and the icon index 0
            exec(new String[] {"REG","ADD","HKCR\\"+progID+"\\DefaultIcon"          ,"/f","/v","\"\""           ,"/t","REG_SZ","/d", iconPath});

            // %1 is replaced with the opened file, so a double-clicked .ecnc starts OblaDex with
            // that file as an argument. The value is stored as "path" "%1"; its inner quotes are
            // escaped so that REG takes it as the one /d argument.
            String commandPath = "\"\\\""+m_MyPath+"\\\" \\\"%1\\\"\"";
            // Writes the open command built above into the key that Windows runs when a .ecnc file
            // is opened.
            exec(new String[] {"REG","ADD","HKCR\\"+progID+"\\shell\\open\\command" ,"/f","/v","\"\""           ,"/t","REG_SZ","/d", commandPath});

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the event thread after the main window has been built and the shortcut hooks
     * installed, and before start.
     */
    private void postInitialization()
    {
        // Runs on every Windows startup, so the registry entries always point at the current
        // m_MyPath.
        if(m_OSisWindows)
        {
            setWindowsFileAssociaton();
        }

        if(m_OSisMacOS)
        {
            try
            {
                // load the Mac specific class through reflection
                Class<?>       ms  = Class.forName("dalnorix.DalnoRix");
                // The class must have a public constructor taking this object's class; any
                // reflection failure is printed and startup goes on.
                Constructor<?> cs  = ms.getConstructor(new Class[]{ getClass() });

                cs.newInstance(new Object[]{ this });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
	
    private static String fetchEazyCNCversionString()
    {
        // Missing resource or load error leaves the properties empty, so the default below is
        // returned.
        Properties props = new Properties();

        try
        {
            // The resource name is relative to the package of Main.
            InputStream in = Main.class.getResourceAsStream("obladex.properties");
            if(in != null) props.load(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return(props.getProperty("obladex_version","?.?.?.?"));
    }

    // ------------------------------------------------------------------------------------------------

    public boolean checkConnected()
    {
        // The returned state is discarded; connectedness is judged by isConnected on the next
        // line.
        m_Main.m_MachController.getConnectionState();

        // When not connected the user gets an error on the button bar with a beep, and callers
        // should abandon the action on false.
        if(m_Main.m_MachController.isConnected() == false)
        {
            m_MainWindow.setButtonErrorAndBeep("Motor controller not connected");

            return(false);
        }

        return(true);
    }

    // ------------------------------------------------------------------------------------------------

    public Main(
        MachState                           machState,
        boolean                             isAndroid,
        Joystick                            joystick,
        String                              androidOrDesktopPath,
        String                              configFilePath,
        BrivaTroMotorController.ToadPlusCommInterface commInterface)
    {
        // Both static references are set before anything else, so objects built below can reach
        // this instance through them.
        m_Main = this;
        OblaDex.m_Main = this;

        // The same lookup main does for the splash screen.
        m_VersionString = fetchEazyCNCversionString();

        m_PluginManager = new PluginManager();
        // Built-in plugins are written into the "builtin" folder of the plugins directory before
        // plugin classes are loaded, so the load below sees the updated copies.
        BuiltInPlugins.updateBuiltinPlugins(m_PluginManager.getPluginsDir()+"builtin/"); // update the built-in plugins in the plugins directory

        m_PluginManager.loadPluginClasses();

        m_PluginMethods = new PluginMethods(); // initialize this after plugins have been found and loaded into the classloader

        // Example: a path of /home/u gives /home/u/OblaDex/ on Unix-like systems.
        m_HomeDir = androidOrDesktopPath+File.separator+"OblaDex"+File.separator;

        m_ConfigFile     = configFilePath;
        m_DebugLogsDir   = m_HomeDir+"debuglogs"+File.separator;

        // On Android no log directory is passed, otherwise logs go under m_DebugLogsDir.
        m_ToadCommLogger = new ToadCommLogger(isAndroid?null:m_DebugLogsDir);

        m_OSisAndroid = isAndroid;
        m_Joystick   = joystick;

        // The interpreter is created here but gets its plugin extensions only after the plugins
        // are instantiated at the end of the constructor.
        m_Interpreter        = new Interpreter();

        m_ToolpathDisplayPanel = new ToolpathDisplayPanel();
        m_StatusPanel  =  new StatusPanel(this);

        // The status and toolpath panels are built first because the controller takes them as
        // constructor arguments.
        m_MachController     = new MachController(
            machState,
            6,
            commInterface,
            m_StatusPanel,
            m_ToolpathDisplayPanel,
            m_PluginMethods); 

        // The machine state in use is the controller's own one, read back after construction.
        m_ActualMachState          = m_MachController.getMachState();

        // Two-step setup: the status panel is given the controller only after the controller
        // exists, since the controller needed the panel first.
        m_StatusPanel.init(m_MachController,m_ToolpathDisplayPanel);

        // The parser and background compiler share the one interpreter created above.
        m_Parser = new Parser(m_Interpreter);
        m_Compiler = new BackgroundCompiler(this);

        m_ShortCutManager = new ShortcutManager(this);
        // Shortcuts are loaded from the machine state that was filled from the configuration file.
        m_ShortCutManager.loadShortcuts(m_MachController.getMachState());

        m_Actions = new UserActions(this);

        // The LANGUAGE parameter names the locale folder and package used by loadDictionary and is
        // also handed to the plugins.
        String dictionaryName = m_MachController.getMachState().getParamString(MachParam.LANGUAGE);

        loadDictionary(dictionaryName);
        configureUWKit();

        // Plugins are instantiated after the translator and resource loader are installed and get
        // a narrow controller proxy rather than the MachController itself.
        m_PluginManager.instantiatePlugins(dictionaryName,m_PluginMethods,createMachControllerProxy());

        // Set after instantiation so the compiler extension comes from the plugins now running.
        m_Interpreter.setExtensions(m_PluginMethods.getCompilerExtension());

        // Pendants are only handled on the desktop.
        if(m_OSisAndroid == false) m_PendantManager = new PendantManager(this);
    }

    // ------------------------------------------------------------------------------------------------

    private void loadDictionary(String dictionaryName)
    {
        // Four sources are loaded in this order: the bundled table, a file in the home directory,
        // the bundled locale, then a locale file under the home directory's locales folder.
        m_Dictionary = new Dictionary("Did not");
        m_Dictionary.load(this.getClass(),"strings.properties");
        // Example: with home /home/u/OblaDex/ the file looked for is strings.properties in that
        // folder.
        m_Dictionary.load(new File(m_HomeDir+File.separator+"strings.properties"));
        m_Dictionary.load("obladex.locales."+dictionaryName+".Locale","strings.properties");
        m_Dictionary.load(new File(m_HomeDir+"locales"+File.separator+dictionaryName+File.separator+"strings.properties"));
    }

    // ------------------------------------------------------------------------------------------------

    private void configureUWKit()
    {
        // Each translation asks which plugin is calling; a plugin's text comes only from its own
        // dictionary and is returned unchanged when it has none, so plugin strings never fall back
        // to the main dictionary.
        UWKit.setTranslator(new Translator()
        {
            @Override
            public String translate(String text)
            {
                Class<?> pluginsClass = m_PluginManager.getCallingPluginsClass();

                if(pluginsClass != null)
                {
                    Dictionary dictionary = m_PluginManager.getDictionary(pluginsClass);

                    if(dictionary != null) return(dictionary.lookup(text));

                    return(text);
                }

                // Calls not traced to a plugin use the application dictionary.
                return(m_Dictionary.lookup(text));
            }
        });

        // Images and icons come from GraphicsLoader's own resources unless the calling plugin has
        // a resource class that actually holds the named resource.
        UWKit.setResourceLoader(new ResourceLoader()
        {
            @Override
            public BufferedImage loadImage(String name)
            {
                // Default resource anchor; it is replaced by the plugin's class only when that
                // class finds the resource.
                Class<?> resourceLoaderClass = GraphicsLoader.class;
                Class<?> pluginsClass = m_PluginManager.getCallingPluginsClass();

                if(pluginsClass != null)
                {
                    Class<?> pluginsResourceLoaderClass = m_PluginManager.getResourceLoaderClass(pluginsClass);

                    if(pluginsResourceLoaderClass != null)
                    {
                        // use the plugins resource loader class only if we can actually find the resource to use,
                        // otherwise we will get stuck with no graphics if the default resource loader in plugin may is used

                        if(pluginsResourceLoaderClass.getResource(name) != null) resourceLoaderClass = pluginsResourceLoaderClass;
                    }
                }

                return(GraphicsLoader.loadImage(resourceLoaderClass,name));
            }

            @Override
            public ImageIcon loadIcon(String name)
            {
                Class<?> resourceLoaderClass = GraphicsLoader.class;
                Class<?> pluginsClass = m_PluginManager.getCallingPluginsClass();

                if(pluginsClass != null)
                {
                    Class<?> pluginsResourceLoaderClass = m_PluginManager.getResourceLoaderClass(pluginsClass);

                    if(pluginsResourceLoaderClass != null)
                    {
                        // use the plugins resource loader class only if we can actually find the resource to use,
                        // otherwise we will get stuck with no graphics if the default resource loader in plugin may is used

                        if(pluginsResourceLoaderClass.getResource(name) != null) resourceLoaderClass = pluginsResourceLoaderClass;
                    }
                }

                return(GraphicsLoader.loadIcon(resourceLoaderClass,name));
            }

            @Override
            public void setResourceClass(Class resourceLoaderClass)
            {
                // The class passed in is ignored; the manager records the calling plugin's class,
                // and calls from outside plugins do nothing.
                Class<?> pluginsClass = m_PluginManager.getCallingPluginsClass();

                if(pluginsClass != null) m_PluginManager.setResourceClass(pluginsClass);
            }
        });

        // Floating-point widgets show three decimals by default, for example 1.5 shows as 1.500.
        UWKit.setDefaultFloatFormat(new DecimalFormat(  "0.000"      ));
    }

    // ------------------------------------------------------------------------------------------------

    private ConnectionState m_TargetConnectionStatus = ConnectionState.SHUTDOWN;

    /**
     * Only records the target state; the start task applies it to the controller and plugins.
     */
    public void requestConnectionStatus(ConnectionState status)
    {
        m_TargetConnectionStatus = status;
    }

    /**
     * Pushes the target state to the controller and every plugin, calling setConnectionState only
     * where the current state differs, so repeated calls with no change do nothing.
     */
    private void updateConnections()
    {
        if(m_TargetConnectionStatus != m_MachController.getConnectionState())
        {
            m_MachController.setConnectionState(m_TargetConnectionStatus);
        }

        for(Plugin plugin:m_PluginManager.getPlugins())
        {
            if(m_TargetConnectionStatus != plugin.getConnectionState())
            {
                plugin.setConnectionState(m_TargetConnectionStatus);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------

    private void autoRun()
    {
        // Auto-run only acts when the controller is connected or in simulation.
        if(m_Main.m_MachController.getConnectionState() == ConnectionState.CONNECTED ||
            m_Main.m_MachController.getConnectionState() == ConnectionState.SIMULATION)
        {
            // A cycle is not restarted while one is already running.
            if(m_Main.m_MachController.getMachiningState() != MachiningState.RUNNING)
            {
                // startCycle runs on the event thread, and its failure is printed rather than
                // stopping the calling task.
                UWKit.scheduleInEDT(()->
                {
                    try
                    {
                        m_Main.m_MachController.startCycle(true);
                    }
                    catch(Exception e)
                    {
                        System.out.println("autoRun/startCycle exception: "+e.getMessage());
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------------------------------------

    public void start()
    {
        // run the compiler below the priority of the event dispatch thread
        UWKit.scheduleInEDT(() -> m_Compiler.setPriority(Thread.currentThread().getPriority()-2));

        // An error from plugin initialization is shown on the button bar once at start.
        if(m_PluginManager.getLastInitError() != null)
        {
            m_MainWindow.setButtonErrorAndBeep(m_PluginManager.getLastInitError());
        }

        // Old communication logs are cleaned up before logging is enabled below.
        m_ToadCommLogger.cleanupLogDir();

        // Each run re-reads both log switches from the machine state, so a change to those
        // parameters takes effect at the next run.
        UWKit.scheduleInEDT(100,100,new Runnable()
        {
            @Override
            public void run()
            {
                m_ToadCommLogger.enableToadCommLogging(m_MachController.m_MachState.getParamBoolean(MachParam.TOAD4_COMM_LOG_ENABLE));
                JavaConsole.enableJavaConsoleLogToFile(m_MachController.m_MachState.getParamBoolean(MachParam.JAVA_CONSOLE_LOG_ENABLE));

                // Listener calls, connection updates and auto-run share one try block per
                // listener, so one failing listener does not stop the others.
                for(ChangeListener listener:m_Listeners)
                {
                    try
                    {
                        listener.stateChanged(null);
                        updateConnections();
                        if(m_AutoRunEnabled) autoRun();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------------

    public void startAutoRun()
    {
        // Picked up by the start task, which then calls autoRun.
        m_AutoRunEnabled = true;
    }

    // ------------------------------------------------------------------------------------------------

    public void stopAutoRun()
    {
        m_AutoRunEnabled = false;
    }

    // ------------------------------------------------------------------------------------------------

    public static Joystick getJoystick()
    {
        // Searches the HID devices for a vendor and product ID pair; returns an open joystick when
        // found, null when opening fails, and an unconnected Joystick when none is found.
        Joystick joystick;

        System.out.print("looking for joystick... ");

        HidDeviceInfo           deviceInfo;
        // When several devices match, the loop keeps the last one.
        List<HidDeviceInfo>     devList = PureJavaHidApi.enumerateDevices();
        HidDevice               device;
        deviceInfo = null;
        Iterator<HidDeviceInfo> iterator = devList.iterator();

        while(iterator.hasNext())
        {
            HidDeviceInfo info = iterator.next();

            if(info.getVendorId() == 0x0810 && info.getProductId() == 0x0005)   // 0x0810: Personal Communications, 0x0005: Joystick
            {
                deviceInfo = info;
            }
        }

        if(deviceInfo != null)
        {
            System.out.println("found");

            try
            {
                joystick = new Joystick();

                // The joystick object receives the device's input reports as its listener.
                device = PureJavaHidApi.openDevice(deviceInfo);
                device.setInputReportListener(joystick);

                return(joystick);
            }
            catch(Exception e)
            {
                e.printStackTrace();

                // Callers get null here, unlike the not-found case.
                return(null);
            }
        }
        else System.out.println("not found");

        // A Joystick with no device behind it, so code that expects an object still has one.
        return(new Joystick());
    }

    // ------------------------------------------------------------------------------------------------

    static ScreenCapture m_ScreenCap = new ScreenCapture();

    /**
     * First call starts a timer that keeps machining going; the next call stops it.
     */
    private static void toggleAutomaticTest()
    {
        System.out.println("AUTOMATIC TEST STARTED");

        if(m_AutomaticTestMode == false)
        {
            m_AutomaticTestMode = true;

            // Fires every 250 ms after an initial delay of 1000 ms.
            if(m_AutomaticTestModeSchedulerTimer == null)
            {
                m_AutomaticTestModeSchedulerTimer = 
                    new Timer(250,new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // At the end of the program the STOP action runs; when paused or
                            // stopped it runs RUN again, so the program repeats until the test is
                            // toggled off.
                            if(m_Main.m_MachController.machiningIsAtEnd())
                            {
                                m_Main.m_Actions.m_Action_STOP.onAction();
                            }
                            else
                            if(m_Main.m_MachController.getMachiningState() == MachiningState.PAUSED ||
                                m_Main.m_MachController.getMachiningState() == MachiningState.STOPPED)
                            {
                                m_Main.m_Actions.m_Action_RUN.onAction();
                            }
                        }
                    });

                m_AutomaticTestModeSchedulerTimer.setInitialDelay(1000);
            }

            m_AutomaticTestModeSchedulerTimer.start();
        }
        else
        {
            m_AutomaticTestMode = false;
        
            // Stopping keeps the timer object so a later toggle can restart it.
            if(m_AutomaticTestModeSchedulerTimer!= null) m_AutomaticTestModeSchedulerTimer.stop();
        }
    }

    // ------------------------------------------------------------------------------------------------

    private static void generateScreenDumps()
    {
        // Steps through every variable setting from the screen-capture list on a 100 ms timer,
        // saving a screenshot for each under the screencaps folder.
        System.out.println("generating screen dump");

        // make sure the capture dir exists
        new File("screencaps").mkdirs();

        final LinkedList<ScreenCapture.VariableValue> variableValues = new LinkedList<ScreenCapture.VariableValue>();

        m_ScreenCap.formFlatList(variableValues);

        // One-element arrays act as mutable holders because the lambda can only capture
        // effectively final locals.
        final String[] path = new String[1];
        final boolean[] first = new boolean[]{true};

        path[0] = null;

        (new Timer(100,(e)->
        {
            // Each tick first captures the setting applied on the previous tick, so the UI has had
            // one tick to repaint before the shot.
            if(path[0] != null)
            {
                System.out.println("creating screen dump: "+path[0]);

                // The first screenshot is taken with 1.0 as the third argument and every later one
                // with 0.5.
                SwingWidgetFactory.makeScreenshot(new File(path[0]),0.0,first[0]?1.0:0.5);

                first[0] = false;
            }

            // The timer stops only after the last setting's screenshot has been taken.
            if(variableValues.isEmpty())
            {
                ((Timer)e.getSource()).stop();
                return;
            }

            ScreenCapture.VariableValue variableValue = variableValues.removeFirst();

            variableValue.m_Variable.setValue(variableValue.m_Value);

            String newpath = variableValue.m_Path;

            // Removes every slash so the path becomes a flat file name; for example
            // "menu/settings/axes" becomes "menusettingsaxes".
            for(int i;((i = newpath.indexOf("/")) >= 0);)
            {
                newpath = newpath.substring(0,i)+newpath.substring(i+1);
            }

            // The file name for the screenshot taken on the next tick.
            path[0] = "screencaps/"+newpath+".png";
        })).start();
    }

    // ------------------------------------------------------------------------------------------------

    private static void launchSimulator()
    {
        // The simulator gets its own copy named SIMULATION, built from the actual machine state,
        // and the main program file from the editor.
        MachState simulationState = new MachState("SIMULATION",m_Main.m_ActualMachState);

        FileReader.FileAccessor fileAccessor = m_Main.m_GCodeEditor.getFileAccessorForMainFile();

        MachSimulator.simulate(m_Main.m_GCodeEditor.getMainProgramFile().getName(),fileAccessor,simulationState);
    }

    // ------------------------------------------------------------------------------------------------

    private static void setupShortcutListeners()
    {
        // Pushing a subclassed EventQueue routes every AWT event through dispatchEvent below, so
        // keys can be handled globally before any component sees them.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue()
        {
            // Holds pressed or released per key code, used to drop auto-repeat presses.
            public boolean[] m_Pressed = new boolean[402];

            // ----------------------------------------------------------------------------------------

            boolean stealKeyEvent(KeyEvent keyEvent)
            {
                // Updated before any other check so isSpecialDown is current for every key event.
                m_IsSpecialDown =
                    keyEvent.isAltDown() &&
                    keyEvent.isControlDown() &&
                    keyEvent.isMetaDown();

                // F12 is always consumed; with no modifiers it opens the Java console, and with
                // Control, Meta and Alt it runs the watchdog test.
                if(keyEvent.getKeyCode() == KeyEvent.VK_F12 &&
                    keyEvent.getID() == KeyEvent.KEY_PRESSED)
                {
                    if( keyEvent.isShiftDown() == false &&
                        keyEvent.isControlDown() == false &&
                        keyEvent.isAltDown() == false &&
                        keyEvent.isAltGraphDown() == false &&
                        keyEvent.isMetaDown() == false)
                    {
                        JavaConsole.openConsole(false,true,true);
                    }

                    // This cast throws ClassCastException unless the motor controller is a
                    // BrivaTroMotorController.
                    if(keyEvent.isControlDown() == true &&
                        keyEvent.isMetaDown() == true &&
                        keyEvent.isAltDown() == true)
                    {
                        ((BrivaTroMotorController)m_Main.m_MachController.m_MotorController).testWatchdog();
                    }

                    return(true);
                }

                // F10 with Meta and without Alt starts the simulator; F10 with Alt and Control
                // makes screen dumps; these global keys work even while a text field has focus.
                if(keyEvent.getKeyCode() == KeyEvent.VK_F10 &&
                    keyEvent.getID() == KeyEvent.KEY_PRESSED          &&
                    keyEvent.isAltDown() == false &&
                    keyEvent.isMetaDown() == true)
                {
                    launchSimulator();

                    return(true);
                }
                else
                if(keyEvent.getKeyCode() == KeyEvent.VK_F11 &&
                    keyEvent.getID() == KeyEvent.KEY_PRESSED)
                {
                    // F11 with any modifiers opens the plan plotter.
                    m_Main.m_MachController.showPlanPlotter();

                    return(true);
                }
                else
                if(keyEvent.getKeyCode() == KeyEvent.VK_F10 &&
                    keyEvent.getID() == KeyEvent.KEY_PRESSED &&
                    keyEvent.isAltDown() == true  &&
                    keyEvent.isControlDown() == true)
                {
                    generateScreenDumps();

                    return(true);
                }
                else
                if(keyEvent.getID() == KeyEvent.KEY_PRESSED &&
                    keyEvent.getKeyCode() == KeyEvent.VK_S &&
                    keyEvent.isAltDown() == true &&
                    (  (isMacOS() && keyEvent.isMetaDown())
                      ||
                       (isMacOS() == false && keyEvent.isControlDown())
                    ))
                {
                    // Save-all is on Alt+Cmd+S on macOS and Alt+Ctrl+S elsewhere; it does not
                    // consume the event, so the key can still reach the dispatch below.
                    m_MainWindow.saveAll();
                }
                
                // Below this point text fields keep their keys, so typing is not taken as
                // shortcuts.
                Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if(focusOwner!= null && focusOwner instanceof JTextComponent)
                {
                    return(false);
                }

                // Enter outside a text field moves input to the status panel's command line and is
                // consumed.
                if( keyEvent.getKeyCode() == KeyEvent.VK_ENTER &&
                    keyEvent.getID() == KeyEvent.KEY_PRESSED)
                {
                    m_Main.m_StatusPanel.activateCommandLineEntry();

                    return(true);
                }
                else
                if( keyEvent.getID() != KeyEvent.KEY_PRESSED &&
                    keyEvent.getID() != KeyEvent.KEY_RELEASED)
                {
                    return(false);
                }

                // Lone modifier keys pass through; they only matter as part of another key's name.
                int keyCode = keyEvent.getKeyCode();

                if(KeyEvent.VK_ALT   == keyCode) return(false);
                if(KeyEvent.VK_ALT_GRAPH == keyCode) return(false);
                if(KeyEvent.VK_CAPS_LOCK == keyCode) return(false);
                if(KeyEvent.VK_CONTROL   == keyCode) return(false);
                if(KeyEvent.VK_META      == keyCode) return(false);
                if(KeyEvent.VK_SHIFT     == keyCode) return(false);

                // Only key presses and releases reach this point; typed events returned above.
                boolean pressed = keyEvent.getID() == KeyEvent.KEY_PRESSED;

                // key codes beyond the table (e.g. the context menu key) are not tracked
                boolean tracked = keyCode >= 0 && keyCode < m_Pressed.length;

                // A second press of a key already held, as produced by key auto-repeat, is
                // consumed without action until its release.
                if(pressed == true &&
                    tracked &&
                    m_Pressed[keyCode] == true)
                {
                    return(true);
                }

                // Key codes at or above the table size are not tracked, so their repeats are
                // passed on.
                if(tracked) m_Pressed[keyCode] = pressed;

                // Builds a name such as "CTRL SHIFT UP" from the modifiers in a fixed order plus
                // the key; plain Alt never appears in the name.
                String keyName = "";

                if(keyEvent.isAltGraphDown())
                {
                    keyName += "ALT-GRAPH ";
                }

                if(keyEvent.isControlDown())
                {
                    keyName += "CTRL ";
                }

                if(keyEvent.isMetaDown())
                {
                    keyName += "CMD ";
                }

                if(keyEvent.isShiftDown())
                {
                    keyName += "SHIFT ";
                }

                // Arrow keys and space get fixed names; other keys use the AWT key text.
                switch(keyEvent.getKeyCode())
                {
                    case KeyEvent.VK_DOWN:      keyName += "DOWN";      break;
                    case KeyEvent.VK_LEFT:      keyName += "LEFT";      break;
                    case KeyEvent.VK_RIGHT:     keyName += "RIGHT";     break;
                    case KeyEvent.VK_UP:        keyName += "UP";        break;
                    case KeyEvent.VK_SPACE:     keyName += "SPACE";     break;
                    default:                    keyName += KeyEvent.getKeyText(keyEvent.getKeyCode());
                }

                // User buttons get the first chance at the key name, before the shortcut manager.
                if(UserButtons.executeUserButtonFromKey(pressed,keyName)) return(true);

                if(m_ShortCutManager.dispatchShortcutEvent(
                    keyEvent,
                    (pressed == true)?ShortcutManager.Press.PRESSED:ShortcutManager.Press.RELEASED,
                    keyName) == true)
                {
                    return(true);
                }

                return(false);
            }

            // ----------------------------------------------------------------------------------------

            @Override 
            @SuppressWarnings("deprecation")
            protected void dispatchEvent(AWTEvent event)
            {
                // Non-key events, and keys not consumed above, go to normal dispatch.
                if(event instanceof KeyEvent)
                {
                    if(stealKeyEvent((KeyEvent)event) == true) return; // event is eaten
                }

                super.dispatchEvent(event);
            }
        });

        //-----------------------------------------------------------------------------------------

        if(m_Joystick != null)
        {
            // A listener is installed only once, when the joystick has none yet.
            if(m_Joystick.getJoystickListener() == null)
            {
                m_Joystick.setJoystickListener(new JoystickListener()
                {
                    @Override
                    public void stickDeflected(int dx,int dy)
                    {
                    }

                    // ----------------------------------------------------------------------------

                    @Override
                    public void buttonPressed(final int button,final boolean pressed)
                    {
                        // Button events arrive from the HID input path and are moved onto the
                        // event thread before dispatch.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String keyName = null;

                                // Mapped button numbers become key names that the shortcut manager
                                // matches like keyboard names; unmapped numbers are ignored.
                                switch(button)
                                {
                                    case 35:            keyName = "STICK UP";       break;
                                    case 34:            keyName = "STICK DOWN";     break;
                                    case 32:            keyName = "STICK LEFT";     break;
                                    case 33:            keyName = "STICK RIGHT";    break;
                                    case 1:             keyName = "BUTTON 1";       break;
                                    case 2:             keyName = "BUTTON 2";       break;
                                    case 3:             keyName = "BUTTON 3";       break;
                                    case 4:             keyName = "BUTTON 4";       break;
                                    case 5:             keyName = "BUTTON 5";       break;
                                    case 6:             keyName = " BUTTON 6";      break;
                                    case 7:             keyName = " BUTTON 7";      break;
                                    case 8:             keyName = "BUTTON 8";       break;
                                    case 9:             keyName = "BUTTON 9";       break;
                                    case 10:            keyName = "BUTTON 10";      break;
                                }

                                if(keyName != null)
                                {
                                    // With shift lock on, names get the same "SHIFT " prefix as
                                    // keyboard shortcuts.
                                    if(m_Joystick.getShiftLock()) keyName = "SHIFT "+keyName;

                                    m_ShortCutManager.dispatchShortcutEvent(
                                        m_Joystick,
                                        (pressed == true)?ShortcutManager.Press.PRESSED:ShortcutManager.Press.RELEASED,
                                        keyName);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------------------------------------

    public void load(String path) throws Exception
    {
        // Called from startup for -loadfile; before the editor exists the request is only logged.
        if(m_GCodeEditor!= null)
        {
            m_GCodeEditor.scheduleZoomOut(false);
            m_GCodeEditor.loadFile(false,new File(path));
        }
        else
        {
            System.err.println("could not load '"+path+"' because m_GCodeEditor was null");
        }
    }

    /**
     * Reads the current parameter, which can differ from the static startup value m_UIsize when a
     * small screen forced compact mode.
     */
    public int getUIsize()
    {
        return(m_MachController.m_MachState.getParamInt(MachParam.UI_SIZE));
    }

    // ------------------------------------------------------------------------------------------------

    private static void centerWindow(Window window)
    {
        // Centres horizontally and puts the window a third of the way down; for a 1920x1080 screen
        // and 1000x600 window the top-left is (460,160).
        Dimension screenSize = window.getToolkit().getScreenSize();
        Rectangle screen     = new Rectangle(0,0,screenSize.width,screenSize.height);

        Dimension windowSize = window.getSize();

        window.setBounds(
            (screen.width-windowSize.width)/2+screen.x,
            (screen.height-windowSize.height)/3+screen.y,
            windowSize.width,
            windowSize.height);
    }

    // ------------------------------------------------------------------------------------------------

    @SuppressWarnings("serial")
    static private class OldConfigFileException extends Exception
    {
    }

    /**
     * Reads the config file as UTF-8, falling back to the old-format file when the new one does
     * not exist; a successful old-format read still ends in OldConfigFileException so main can
     * tell the user.
     */
    private static void readConfigFile(MachState machState,String configFile,String oldConfigFile) throws Exception
    {
        String configdata;

        System.out.println("Reading config file '"+configFile+"'");

        // Only NoSuchFileException triggers the fallback; other read errors go to the caller.
        try
        {
            configdata = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
        }
        catch (NoSuchFileException ex)
        {
            System.err.println("...could not find config file '"+configFile+"'");

            // With no fallback path, or a fallback that does not exist, the missing-file exception
            // reaches main and leads to the missing configuration dialog.
            if(oldConfigFile == null || (new File(oldConfigFile).exists() == false))
            {
                throw ex;
            }
            else
            {
                // The fallback name replaces configFile so later messages name the file actually
                // read.
                configFile = oldConfigFile;

                try
                {
                    System.out.println("...reading old format config file '"+configFile+"'");
                    configdata = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
                }
                catch (Exception exx)
                {
                    System.err.println("...could not read config file '"+configFile+"'");
                    ex.printStackTrace();
                    throw exx;
                }
            }
        }

        try
        {
            // The format is recognised by content: data beginning with "0" is parsed by the
            // old-format reader.
            if(configdata.startsWith("0"))
            {
                OldFormatConfiFileReader.read(machState,configdata);
                // Thrown after the state is loaded, only to signal the old format; it passes
                // straight through the catch below.
                throw new OldConfigFileException();
            }
            else
            {
                machState.loadStateFromJSON(configdata);
            }
        }
        catch(OldConfigFileException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // A parse failure is reported and rethrown, leaving whatever the state had before or
            // partly loaded.
            System.err.println("...could not parse config file '"+configFile+"'");

            ex.printStackTrace();

            throw ex;
        }
    }

    /**
     * Startup steps run in order: look and feel, splash, console redirection, error handlers,
     * arguments, config read, console logging, OS and path detection, then window building on the
     * event thread.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println("OblaDex starting... " );
        setLookAndFeel();

        // The splash shows the version read from the bundled properties; the widget factory's
        // callback hides it later.
        Splash.displaySplash(fetchEazyCNCversionString());

        JavaConsole.redirectStdOutputStreamsToConsole();

        // Uncaught errors on any thread, and on the main thread, are printed rather than handled
        // by the default handler.
        Thread.setDefaultUncaughtExceptionHandler((t,r)->
        {
            r.printStackTrace();
        });

        Thread.currentThread().setUncaughtExceptionHandler((t,r)->
        {
            r.printStackTrace();
        });

        String configFile = null; // configuration file given with -configfile
        String loadFile   = null; // G-code file given with -loadfile

        // Recognises -noconsole, -developmode, -configfile <path> and -loadfile <path>.
        for(int i=0; i < args.length; i++)
        {
            String arg = args[i];
            String nextArg = "";

            // nextArg is empty when the flag is the last argument, so "-configfile" alone sets an
            // empty path.
            if(i+1 < args.length) nextArg = args[i+1];

            if("-noconsole".equals(arg))
            {
                m_NoJavaConsole = true;
            }

            if("-developmode".equals(arg))
            {
                m_DevelopmentMode = true;
            }

            // The pre-increment skips the value; its test is always true since i is at least 0.
            // Example: "-configfile a.ecnc2 -noconsole" sets the path to a.ecnc2 and the next pass
            // reads -noconsole.
            if("-configfile".equals(arg) && ++i > 0)
            {
                configFile = nextArg;
            }

            if("-loadfile".equals(arg) && ++i > 0)
            {
                loadFile = nextArg;
            }
        }

        final String f_LoadFile  = loadFile;

        String userHome = System.getProperty("user.home");

        final String f_ConfigFile;
        final String f_OldConfigFile;

        // Without -configfile, both the new .ecnc2 and the old .ecnc names under user.home/OblaDex
        // are used; an explicit file has no fallback.
        if(configFile == null)
        {
            // f_OldConfigFile will be read if f_ConfigFile does not exist
            f_OldConfigFile = userHome + File.separator + "OblaDex" + File.separator + "OblaDex-Mach-Config.ecnc";
            f_ConfigFile = userHome + File.separator + "OblaDex" + File.separator + "OblaDex-Mach-Config.ecnc2";
        }
        else
        {
            f_OldConfigFile = null;
            f_ConfigFile = configFile;
        }

        // Console logs always go under user.home, regardless of the chosen config file.
        JavaConsole.setLogDir(userHome + File.separator + "OblaDex" + File.separator + "java-console" + File.separator);

        // Filled by readConfigFile; on failure it keeps whatever defaults it was created with,
        // which the user is warned about later.
        final MachState   machState          = new MachState("MACHCONTROLLER",true);
        final Exception   readConfigFileException;

        // The failure is kept in a final variable so the event-thread code can pick a dialog after
        // the window is up.
        Exception lastException = null;
        try
        {
            readConfigFile(machState,f_ConfigFile,f_OldConfigFile);
        }
        catch (Exception ex)
        {
            lastException = ex;
        }

        readConfigFileException = lastException;

        // Console logging to file follows the loaded configuration, or the defaults when the read
        // failed.
        JavaConsole.enableJavaConsoleLogToFile(machState.getParamBoolean(MachParam.JAVA_CONSOLE_LOG_ENABLE));
        JavaConsole.cleanupLogDir();

        System.out.println("JOGAMP JoglVersion");
        System.out.println(JoglVersion.getInstance());

        try
        {
            String os = System.getProperty("os.name").toLowerCase();

            // Any os.name containing "win" counts as Windows, and one containing "mac os" as
            // macOS.
            m_OSisWindows = 0 <= os.indexOf("win");
            m_OSisMacOS = 0 <= os.indexOf("mac os");

            // The code source location gives the jar or class directory path used for the file
            // association.
            String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();

            // Example: "file:/opt/app.jar!/x" becomes "/opt/app.jar" after cutting at "!" and
            // removing "file:".
            if(path.indexOf("!") >= 0)
            {
                path = path.substring(0,path.indexOf("!"));
            }

            String prefix = "file:";
            if(path.startsWith(prefix))
            {
                path = path.substring(prefix.length());
            }

            // On Windows "/C:/Apps/app.jar" becomes "C:\Apps\app.jar".
            if(m_OSisWindows)
            {
                if(path.startsWith("/"))
                {
                    path = path.substring(1);
                }
                path = path.replace('/',File.separatorChar);
            }

            if(m_OSisMacOS)
            {
                String macPrefix = ".app/Contents/Resources/Java";

                // Inside a macOS bundle, "/Apps/OblaDex.app/Contents/Resources/Java" becomes
                // "/Apps/OblaDex", then is cut at the last slash to "/Apps", the folder that holds
                // the bundle.
                if(path.endsWith(macPrefix))
                {
                    String jarPath = path.substring(0,path.length()-macPrefix.length());
                    int lastSlash = jarPath.lastIndexOf("/");
                    path = jarPath.substring(0,lastSlash)+"";
                }
            }

            m_MyPath = path;

            // Waits until all window setup has run on the event thread; errors inside are printed
            // by the inner catch.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.currentThread().setUncaughtExceptionHandler((t,r)->
                        {
                            r.printStackTrace();
                        });

                        int threadPriority = Thread.currentThread().getPriority();

                        // Both properties are set before any window is created, for them to affect
                        // the macOS menu bar.
                        System.setProperty("com.apple.mrj.application.apple.menu.about.name","OblaDex");
                        System.setProperty("apple.laf.useScreenMenuBar", "true"); // macs only!
        
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

                        // Screens narrower than 1280 or shorter than 800 pixels count as small.
                        boolean smallScreen = !(screenSize.width >= 1280 && screenSize.height >= 800);

                        // The application object is built on the event thread with the config
                        // already read, the detected joystick and the controller communication
                        // object.
                        m_Main = new Main(
                            machState,
                            false,
                            getJoystick(),
                            System.getProperty("user.home"),f_ConfigFile,
                            new BrivaTroComm());

                        // Read after construction because the UI size comes from the loaded
                        // machine state.
                        m_UIsize = m_Main.m_MachController.m_MachState.getParamInt(MachParam.UI_SIZE);

                        if(smallScreen) m_UIsize = 1;

                        // Applied again after Main is built; the compact-mode button margins below
                        // are written into this look and feel's defaults.
                        setLookAndFeel();

                        // Compact mode sets 6-pixel margins on all sides for buttons and toggle
                        // buttons.
                        if(m_UIsize != 0)
                        {
                            Insets insets = new Insets(6,6,6,6);

                            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
                            defaults.put("Button.contentMargins",insets);
                            defaults.put("ToggleButton.contentMargins",insets);
                        }

                        // The widget factory must exist before MainWindow is built; its callback
                        // hides the splash.
                        UWKit.m_Factory = new SwingWidgetFactory(m_UIsize,()->{Splash.hideSplash();});
                        new MainWindow(m_Main);

                        // The frame used below is the one held by the widget factory.
                        final JFrame window = SwingWidgetFactory.m_Window;

                        window.setTitle("OblaDex - "+m_Main.m_VersionString);
                        if(isMacOS())
                        {
                            enableOSXFullscreen(window);
                            requestOSXFullscreen(window);
                        }

                        // Removing decorations here happens before realize makes the window
                        // displayable.
                        if(smallScreen) window.setUndecorated(true); // no window frame/title bar for small screens

                        setWindowIcons(window);

                        // Closing the window does nothing by itself; the listener routes it to
                        // tryToQuit's confirmation.
                        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                        window.addWindowListener(new WindowAdapter()
                        {
                            @Override
                            public void windowClosing(WindowEvent event)
                            {
                                m_Main.tryToQuit();
                            }
                        });

                        // The main window's layout becomes the root widget that realize turns into
                        // Swing components.
                        UWKit.m_Factory.setRootWidget(m_MainWindow.getLayout());
                        UWKit.m_Factory.realize();

                        // Horizontal centring with the top at one third; the setLocation further
                        // down then centres vertically too.
                        centerWindow(window);
            
                        // Whenever the window gains focus no component keeps keyboard focus, so
                        // the key hook sees no text field owner and shortcuts work at once.
                        window.addWindowFocusListener(new WindowFocusListener()
                        {
                            @Override
                            public void windowLostFocus(WindowEvent event)
                            {
                            }

                            @Override
                            public void windowGainedFocus(WindowEvent event)
                            {
                                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                            }
                        });

                        // Recomputes the location to centre the window on both axes after
                        // centerWindow.
                        Dimension windowSize  = window.getToolkit().getScreenSize();
                        Rectangle screen = new Rectangle(0,0,windowSize.width,windowSize.height);
                        Dimension size   = window.getSize();

                        window.setLocation( (screen.width - size.width) / 2 + screen.x,
                                            (screen.height - size.height) / 2 + screen.y );
            
                        // Key hooks are installed only after the window, status panel and shortcut
                        // manager exist, since the handlers use them.
                        setupShortcutListeners();

                        // Done before start, so the file association and macOS class are set up
                        // before the start task first runs.
                        m_Main.postInitialization();

                        // Started after the window exists, since start may report a plugin error
                        // through the main window.
                        m_Main.start();

                        // Marks that startup has reached the running state, before the
                        // command-line file is loaded.
                        m_Started = true;

                        // A -loadfile path is only loaded when the file exists; otherwise a
                        // message is printed.
                        if(f_LoadFile != null)
                        {
                            if(new File(f_LoadFile).exists())
                            {
                                m_Main.load(f_LoadFile);
                            }
                            else
                            {
                                System.out.println("Argument -loadfile '"+f_LoadFile+"'"+
                                    " was given on the commandline but"+
                                    " the file does not exist");
                            }
                        }

                        // Config dialogs come last so they appear over the finished window; the
                        // old-format case is informational, the others warn about running on
                        // defaults.
                        if(readConfigFileException != null)
                        {
                            if(readConfigFileException instanceof OldConfigFileException)
                            {
                                UWKit.showInformationDialog("Old configuration file","Configuration was read from old format file ('.ecnc').<br><br><b>The configuration will be saved in the new format '.ecnc2'.</b>","Close",null,null,null);
                            }
                            else if(readConfigFileException instanceof NoSuchFileException)
                            {
                                UWKit.showWarningDialog(
                                    "Missing configuration file",
                                    "No configuration file was found.<br><br>You are now running with the default values.<br> <br><b>Do not attempt real machining with the default settings!</b>",
                                    "Close",null,null,null);
                            }
                            else
                            {
                                UWKit.showWarningDialog(
                                    "Bad configuration file",
                                    "You are now running with the default values.<br> <br><b>Do not attempt real machining with the default settings!</b>",
                                    "Close",null,null,null);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void enableOSXFullscreen(final Window window)
    {
    }

    /**
     * Asks macOS to toggle full screen through reflection, so the code compiles and runs on other
     * platforms; each reflection failure is printed and ignored.
     */
    public static void requestOSXFullscreen(final Window window)
    {
        try
        {
            // call com.apple.eawt.Application through reflection
            Class<?> util = Class.forName("com.apple.eawt.Application");
            Method getApplication = util.getMethod("getApplication", new Class[0]);
            // getApplication is static, so the object passed as receiver is not used.
            Object application = getApplication.invoke(util);
            Class<?> params[] = new Class[1];
            params[0] = Window.class;
            Method requestToggleFullScreen = application.getClass().getMethod("requestToggleFullScreen", params);
            requestToggleFullScreen.invoke(application, window);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adapter given to plugins, exposing only homing and work-offset setting instead of the whole
     * controller.
     */
    com.obladex.plugin.MachController createMachControllerProxy()
    {
        return
        (
            new com.obladex.plugin.MachController()
            {
                @Override
                public void startHoming(int flags)
                {
                    // flags selects the home button by index and is also passed as the homing
                    // flags, so it must be within the bounds of m_HomeButtons.
                    HomeButtonLogic.doHomeAction(m_MainWindow.m_HomeButtons[flags],flags);
                }

                @Override
                public void setWorkOffset(int offset,int axis,int location)
                {
                    // Positions are synced with the motors first so the offset is computed from
                    // where the machine is now.
                    m_MachController.syncMachStateWithMotorPositions();
                    m_MachController.getMachState().setWorkOffsetFromLocal(offset,axis,location);
                }
            }
        );
    }
}
