/*
 * Sets up desktop integration for the main program on a Mac. It prints the JVM input arguments,
 * adds Meta+C, Meta+V and Meta+X clipboard bindings to the shared text field input map, and passes
 * desktop quit and open-file events to the main program. Any Throwable from these steps is caught
 * and printed as one console line. Construction therefore never fails, but the steps after the
 * failing one are skipped.
 */
package dalnorix;

import obladex.Main;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/** 
 * Generic handling of Mac OS X peculiarities.
 */
public class DalnoRix
{
	@SuppressWarnings("rawtypes")
	public DalnoRix(final Main main)
	{
		try {
			/** Print the JVM arguments */
			List jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
			System.out.println("JVM arguments:");
			for (int i = 0; i < jvmArgs.size(); i++)
				System.out.println("   " + jvmArgs.get(i));
			
			/** Add copy/cut/paste shortcuts */
			   InputMap inputMap = (InputMap) UIManager.get("TextField.focusInputMap");
			   inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
			   inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
			   inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
			      
			   
			// Where the desktop or one of its handler actions is unsupported, these calls throw,
			// and the outer catch reports it.
			Desktop desktop = Desktop.getDesktop();  
	        
	        desktop.setQuitHandler(
	        		(QuitEvent e, QuitResponse response) -> main.tryToQuit());
	        
	        desktop.setOpenFileHandler(
	        		(OpenFilesEvent ofe) -> {
	        			List<File> files = ofe.getFiles();
	        			for (File file : files)
	        			{  
		        			try {  
		        				// Each file is loaded only after the controller has been brought
		        				// to a paused or stopped state. A failure for one file is printed,
		        				// and the loop goes on to the next file.
		        				main.m_MachController.ensurePausedOrStopped(null);
		        				main.m_GCodeEditor.tryToLoadFile(file.getAbsolutePath());
		        			} catch(Exception ex) {
		        				System.err.println("Open file '" + file.getAbsolutePath() + "' failed.");
		        				ex.printStackTrace(System.err);
		        			}
	        			}
	        		});
			    
		} catch (Throwable e) {	// Catch Throwable in case it's Java error
			System.out.println("I guess this is not Mac OS X after all - this occured: " + e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}
}
