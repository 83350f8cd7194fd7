/*
 * Builds plug-ins under a temporary folder set as user.home, so PluginManager finds them under
 * OblaDex/plugins and caches their classes under OblaDex/plugins-cached. loadPluginClasses
 * compiles and loads the sources. instantiatePlugins creates the plug-ins and registers their
 * hooks in a PluginMethods. That object then supplies compiler extensions to the Interpreter and
 * spindle and coolant hooks to MachController. The last test checks that PackageInternalsFinder
 * lists the class files of one package as JavaFileObjects.
 */
package obladex.plugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import builtin.BuiltInPlugins;
import com.obladex.plugin.Plugin;

import motorcontrol.MachController;
import obladex.PluginMethods;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

/**
 * Plug-ins made in a scratch folder that stands for the user's home, compiled, loaded and
 * routed as Main joins PluginManager, PluginMethods, the Interpreter and MachController.
 */
class PluginManagerTest {

	@TempDir
	File m_Home;

	private String m_SavedHome;

	@BeforeEach
	void setHome() {
		m_SavedHome = System.getProperty("user.home");
		System.setProperty("user.home", m_Home.getPath());
	}

	/**
	 * user.home is a JVM-wide property, so each test puts it back to keep later tests out of the
	 * scratch folder.
	 */
	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", m_SavedHome);
	}

	/**
	 * Creates any missing parent folders first, since plug-in sources sit in package sub-folders.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	@Test
	void pluginWithItsOwnJarCompilesLoadsAndExtendsTheInterpreter() throws Exception {
		// the plug-in's own jar holds lib.Words
		File libSrc = new File(m_Home, "lib/Words.java");
		write(libSrc, "package lib; public class Words { public static String name() { return \"from jar\"; } }");
		// Needs a JDK, because getSystemJavaCompiler returns null on a runtime without javac. Exit
		// code 0 means lib/Words.class was written next to its source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, libSrc.getPath()));
		File pluginDir = new File(m_Home, "OblaDex/plugins/mcode");
		pluginDir.mkdirs();
		// Only the class goes into the jar, so lib.Words has to come from words.jar when the
		// plug-in is compiled and run.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(pluginDir, "words.jar").toPath()))) {
			jar.putNextEntry(new ZipEntry("lib/Words.class"));
			jar.write(Files.readAllBytes(new File(m_Home, "lib/Words.class").toPath()));
		}
		write(new File(pluginDir, "demo/MCode.java"),
			"package demo;\n"
			+ "public class MCode extends com.obladex.plugin.Plugin {\n"
			+ "  @Override public com.obladex.gcode.GCodeCompilerExtension onCreateGCodeCompilerExtension() {\n"
			+ "    return compiler -> { if (compiler.getMCode(123)) System.setProperty(\"demo.m123\", lib.Words.name()); };\n"
			+ "  }\n"
			+ "}\n");

		PluginManager manager = new PluginManager();
		manager.loadPluginClasses();
		PluginMethods methods = new PluginMethods();
		manager.instantiatePlugins("English", methods, null);
		// Plug-ins are keyed by their folder under the plugins directory, then a separator, then
		// the class name.
		assertNotNull(manager.getPlugin("mcode" + File.separator + "demo.MCode"));

		Interpreter interpreter = new Interpreter();
		// The Interpreter sees plug-in compiler extensions only once they are handed over here.
		interpreter.setExtensions(methods.getCompilerExtension());
		new Parser(interpreter).parseFile(new MachState("COMPILER", true), name -> "M123\n".getBytes(UTF_8), "macro.nc");
		// The system property is the plug-in's only way to report back, so its value shows that
		// M123 reached the extension and that lib.Words came from the jar.
		assertEquals("from jar", System.getProperty("demo.m123"));
	}

	@Test
	void builtInPluginsInstallAndCompileWhileAPluginWithACompileErrorIsLeftOut() throws Exception {
		PluginManager manager = new PluginManager();
		// The builtins are written below the plugins directory before loading, so they are
		// compiled along with the others.
		BuiltInPlugins.updateBuiltinPlugins(manager.getPluginsDir() + "builtin/");
		write(new File(m_Home, "OblaDex/plugins/broken/demo/Broken.java"),
			"package demo; public class Broken extends com.obladex.plugin.Plugin { int x = ; }");

		manager.loadPluginClasses();
		manager.instantiatePlugins("English", new PluginMethods(), null);

		assertNotNull(manager.getPlugin("builtin" + File.separator + "com.obladex.builtin.RefAllHome"));
		assertNull(manager.getPlugin("broken" + File.separator + "demo.Broken"));
		// No class file is cached for the plug-in that failed to compile.
		assertFalse(new File(m_Home, "OblaDex/plugins-cached/broken/demo/Broken.class").exists());

		// the ZeroAll macro zeroes every axis of the work offset in use when it runs
		MachState state = new MachState("COMPILER", true);
		// Work offset number 2 is selected before the macro compiles, and this is the value the
		// reset must capture.
		state.setParam(5220, 2);
		String zeroAll = manager.getPluginsDir() + "builtin/com/obladex/builtin/ZeroAll.txt";
		Machcode code = new Parser(new Interpreter()).parseFile(state, name -> Files.readAllBytes(new File(name).toPath()), zeroAll);
		// Walks the compiled list to the first ResetWorkOffset node.
		while (!(code instanceof Machcode.ResetWorkOffset))
			code = code.m_Next;
		assertEquals(2, ((Machcode.ResetWorkOffset)code).m_WorkOffsetNo);
		// Six zero values, one for each axis.
		assertArrayEquals(new Double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 }, ((Machcode.ResetWorkOffset)code).m_DroValues);
	}

	@Test
	void spindleAndCoolantChangesGoToThePluginThatTakesThemOver() {
		List<String> heard = new ArrayList<>();
		PluginMethods methods = new PluginMethods();
		// Both hooks return true, which the test treats as the plug-in taking the change over.
		methods.registerMethods(new Plugin() {
			@Override public boolean onUpdateSpindle(boolean spindleOn, boolean cw, int driver) {
				heard.add("spindle on=" + spindleOn + " cw=" + cw + " " + driver);
				return true;
			}
			@Override public boolean onUpdateCoolant(boolean flood, boolean mist) {
				heard.add("coolant flood=" + flood + " mist=" + mist);
				return true;
			}
		});
		MachState state = new MachState("MACHCONTROLLER", true);
		MachController mach = new MachController(state, 6, null, null, null, methods);

		// S500 M4, then M8, M9 and M7 in the Interpreter's order of parameters
		state.setParam(15127, 500.0);
		state.setParam(15128, 2);
		// Cleared so that only the calls after the speed and direction are set are compared.
		heard.clear();
		state.setParam(15126, true);
		state.setParam(15125, 1);
		state.setParam(15124, true);
		state.setParam(15124, false);
		state.setParam(15125, 0);
		state.setParam(15124, true);

		// Calls arrive in the order of the writes: the speed 500 comes as the last argument, and
		// direction 2 gives cw=false.
		assertEquals(List.of("spindle on=true cw=false 500",
			"coolant flood=true mist=false", "coolant flood=false mist=false", "coolant flood=false mist=true"), heard);
		// the board's outputs are left to the plug-in
		assertFalse(mach.getMotorController().getDigitalOutput(MachController.SPINDLE_REVERSE_OUTPUT));
		assertFalse(mach.getMotorController().getDigitalOutput(MachController.COOLANT_OUTPUT));
	}

	@Test
	void finderListsTheClassFilesOfOnePackageInAJar() throws Exception {
		List<String> names = new ArrayList<>();
		// The finder searches through the test class loader, which reaches JUnit's jar.
		for (JavaFileObject file : new PackageInternalsFinder(getClass().getClassLoader()).find("org.junit.jupiter.api"))
			names.add(((CustomJavaFileObject)file).binaryName());

		assertTrue(names.contains("org.junit.jupiter.api.Test"));
		// sub-packages are not listed
		assertFalse(names.contains("org.junit.jupiter.api.io.TempDir"));
	}
}
