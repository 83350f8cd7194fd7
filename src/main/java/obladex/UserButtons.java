/*
 * Binds numbered user buttons to macro files whose plugin-relative paths are kept in machine
 * parameters. Each button's label and shortcut key are read from the leading comment lines of its
 * file. A short press runs the file; holding the button until a scheduled task runs opens a file
 * dialog that stores a new path instead. executeFile picks a handler by extension: plugin class,
 * process, or G-code. m_SkipAction and m_KeyToActionMap are static state shared by every button.
 */
package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FileDialogCallback;

import obladex.gcode.MachParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;

public class UserButtons {
	
	/**
	 * Set after a file was chosen from the dialog so the action listener ignores the action that
	 * follows; cleared at the start of every press.
	 */
	static boolean m_SkipAction;

	/**
	 * Maps a shortcut key to {Button, Integer macro number}, filled by updateButton; buttons whose
	 * file has no key attribute all go under "", and the last one registered wins.
	 */
	static Hashtable<String, Object[]> m_KeyToActionMap = new Hashtable<String, Object[]>();

	/**
	 * Returns true only when charpad is set and the key has a registered button; the macro then
	 * runs directly, without the m_SkipAction check.
	 */
	static boolean executeUserButtonFromKey(boolean charpad, String key) {
		
		if (charpad) {
			
			Object[] button = m_KeyToActionMap.get(key);
			
			if (button != null) {
				
				executeUserMacroFile((Button) button[0], ((Integer) button[1]).intValue());
				
				return true;
			}
			
		}

		return false;
	}

	/**
	 * Must be called again after the parameter changes so the label and key entry follow the new
	 * file.
	 */
	static void updateButton(Button button, int macro) {

		String[] btnTextAndKey = getUserButtonParameters(macro);

		button.setText(btnTextAndKey[0]);
		
		m_KeyToActionMap.put(btnTextAndKey[1], new Object[] { button, Integer.valueOf(macro) });
	}

	/**
	 * Returns {label, key}; both stay "" when the parameter is empty or the file has no such
	 * attributes.
	 */
	static String[] getUserButtonParameters(int macro) {

		// user macro file paths are stored in parameters starting at 16340
		String m = Main.m_Main.m_MachController.getMachState().getParamString(MachParam.MACRO_FILE_NAME_BASE + macro);
		
		String buttonText = "", key = "";

		if (!m.isEmpty()) {
			
			URI userPath = URI.create(m);

			// The stored path is relative and resolved against the normalized plugins directory,
			// so "p/m.ngc" names p/m.ngc inside it.
			URI absolutePluginPath = new File(Main.m_Main.m_PluginManager.getPluginsDir()).toURI().normalize().resolve(userPath);

			String userButtonPath = absolutePluginPath.getPath();
			
			try {
				
				try (BufferedReader reader = new BufferedReader(new FileReader(new File(userButtonPath)))) {
					
					String line, content;
					
					// Only the leading header is scanned: the first non-blank line that is not a
					// comment ends the loop.
					while ((line = reader.readLine()) != null) {
						
						line = line.trim();
						
						if (line.isEmpty())
							continue;
						
						if (line.startsWith(";"))
							content = line.substring(1);
						else if (line.startsWith("#"))
							content = line.substring(1);
						else if (line.equals("REM"))
							content = line.substring(3);
						else if (line.startsWith("REM "))
							content = line.substring(4);
						else if (line.startsWith("//"))
							content = line.substring(2);
						else
							break;
						
						// Lines without '=' are skipped, and a later attribute overrides an
						// earlier one; "; button = Go\nHome" with a literal backslash-n gives a
						// two-line label "Go" / "Home".
						int e = content.indexOf("=");
						
						if (e >= 0) {
							
							String attrName = content.substring(0, e).trim();
							
							if ("button".equals(attrName))
								buttonText = content.substring(e + 1).trim().replace("\\n", "\n");
							if ("key".equals(attrName))
								key = content.substring(e + 1).trim();
							
						}
					}
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}
		
		return new String[] { buttonText, key };
		
	}

	public static Button createButton(int user_macro) {

		Button button;

		button = UWKit.newButton("push", "");

		updateButton(button, user_macro);

		button.addButtonListener(new Button.ButtonListener() {
			
			// Separate for each button's listener; a release before the scheduled task runs sets
			// it and suppresses the dialog.
			boolean cancel;

			@Override
			public void buttonPressed(Button button) {
				
				m_SkipAction = false;
				
				cancel = false;
				
				UWKit.scheduleInEDT(1000, 0, new Runnable() {

					@Override
					public void run() {
						
						if (!cancel) {
							UWKit.showFileDialog(Main.m_Main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), false, new FileDialogCallback() {

								@Override
								public void onFileSelected(String path) {
									
									if (path != null) {
										
										// Both URIs are normalized so relativize compares them in
										// the same form.
										URI macroPath = new File(path).toURI().normalize();

										URI pluginDir = new File(Main.m_Main.m_PluginManager.getPluginsDir()).toURI().normalize();

										URI pluginPath = pluginDir.relativize(macroPath);

										// relativize returns the given URI unchanged when it is not inside the plugin directory
										if (macroPath == pluginPath) {
											UWKit.showErrorDialog(
												"Bad location",
												"The plugin file must be stored in <br><br><b>'" + pluginDir.getPath() + "'</b><br><br> directory.",
												"OK", null, null, null
											);
											return;
										}

										// The relative form is stored so it resolves again against
										// the plugins directory when read back.
										Main.m_Main.m_MachController.getMachState().setParam(MachParam.MACRO_FILE_NAME_BASE + user_macro, pluginPath.toString());

										updateButton(button, user_macro);

										m_SkipAction = true;
									}
								}
							});
						}
					}
				});
			}

			@Override
			public void buttonReleased(Button button) {

				cancel = true;
			}
		});

		button.addActionListener(new ActionListener() {
			
			@Override
			public void onAction() {
				
				if (m_SkipAction)
					return;

				executeUserMacroFile(button, user_macro);
			}
		});

		return button;
	}

	/**
	 * Reports an unset or missing file on the button and beeps instead of throwing.
	 */
	private static void executeUserMacroFile(Button button, int user_macro) {

		String file = Main.m_Main.m_MachController.getMachState().getParamString(MachParam.MACRO_FILE_NAME_BASE + user_macro);

		if ((file == null) || file.isEmpty()) {
			
			Main.m_MainWindow.setButtonErrorAndBeep("User function not set, press long to set");
			return;
		}

		URI userPath = URI.create(file);

		URI absolutePluginPath = new File(Main.m_Main.m_PluginManager.getPluginsDir()).toURI().normalize().resolve(userPath);

		// The relative path is kept for Java plugins, whose lookup name is built from it.
		String userButtonPath = userPath.getPath(), absoluteButtonPath = absolutePluginPath.getPath();
		
		if (!new File(absoluteButtonPath).exists()) {
			
			Main.m_MainWindow.setButtonErrorAndBeep("File '" + absoluteButtonPath + "' not found");
			return;
		}
		
		executeFile(button, absoluteButtonPath, userButtonPath);
		
	}

	private static void executeJava(Button button, String userButtonPath) {

		String pluginDir = "";

		// The path uses '/'. The first segment, with the platform's separator, is the plugin
		// directory, and the rest becomes a dotted class name: "p/a/B.java" gives "p/" + "a.B".
		int slash = userButtonPath.indexOf('/');

		if (slash >= 0) {
			
			pluginDir = userButtonPath.substring(0, slash) + File.separator;

			userButtonPath = userButtonPath.substring(slash + 1);
		}

		// Drops the five-character ".java" suffix, which executeFile checked on the absolute path.
		userButtonPath = userButtonPath.substring(0, userButtonPath.length() - 5);

		userButtonPath = userButtonPath.replace("/", ".");

		Main.m_Main.m_PluginManager.getPlugin(pluginDir + userButtonPath).onAction(button);
	}

	private static void executeBatFile(String absoluteButtonPath) {

		executeShellScript(absoluteButtonPath);
	}

	/**
	 * The process is started without waiting for it; it shares this program's standard streams,
	 * and only start failures are reported.
	 */
	private static void executeShellScript(String absoluteButtonPath) {

		try {
			
			ProcessBuilder pb = new ProcessBuilder(absoluteButtonPath);
			
			pb.inheritIO();
			
			pb.start();
			
		} catch (Exception ex) {
			
			Main.m_MainWindow.setButtonErrorAndBeep("Execution of " + absoluteButtonPath + " failed with " + ex.getClass().getSimpleName() + ", press F12 for details");
			
			ex.printStackTrace();
		}

	}

	private static void executeGCode(String absoluteButtonPath) {

		Main.m_MainWindow.execute(new File(absoluteButtonPath), null);
	}

	/**
	 * ".BAT" is matched in any case, ".java" and ".sh" only in lower case; any other extension is
	 * run as G-code. Exceptions from any handler, such as a failed plugin lookup, are reported on
	 * the button.
	 */
	private static void executeFile(Button button, String absoluteButtonPath, String userButtonPath) {
		
		try {
			
			if (absoluteButtonPath.endsWith(".java"))
				executeJava(button, userButtonPath);
			else if (absoluteButtonPath.toUpperCase().endsWith(".BAT"))
				executeBatFile(absoluteButtonPath);
			else if (absoluteButtonPath.endsWith(".sh"))
				executeShellScript(absoluteButtonPath);
			else
				executeGCode(absoluteButtonPath);
			
		} catch (Exception ex) {
			
			Main.m_MainWindow.setButtonErrorAndBeep("Execution of " + absoluteButtonPath + " failed with " + ex.getClass().getSimpleName() + ", press F12 for details");
			
			ex.printStackTrace();
			
		}
		
	}
	
}
