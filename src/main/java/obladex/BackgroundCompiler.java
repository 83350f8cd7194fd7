/*
 * Compiles a G-code file on a Worker thread and reports the outcome through CompileCompleted.
 * compile first syncs the controller's state with the motor positions and copies it into a private
 * MachState. It then parses through a file accessor that prefers cached bytes and records the
 * files it reads from disk, and applies radius compensation. The result, a Machcode or a
 * ParseException, is passed to the callback, and a finally block then resets the flag and
 * per-compile fields that limit the compiler to one compile at a time.
 */
package obladex;

import obladex.gcode.FilePos;
import obladex.gcode.FileReader;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;
import obladex.gcode.RadiusCompensator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackgroundCompiler {

	
	
	/**
	 * Exactly one method is called per compile whose result is a Machcode or a ParseException. The
	 * files list holds only files read from disk, and it is cleared right after the callback
	 * returns, so a callee that wants to keep it must copy it.
	 */
	public static interface CompileCompleted {
		void compileError(List<File> files, Parser.ParseException pexc);
		void compileCompleted(List<File> files, Machcode machcode);
	}
	
	
	
	private Main m_Main;
	private MachState m_CompileMachState;
	private LinkedList<File> m_AccessedFiles = new LinkedList<>();
	private Worker m_Worker;
	/**
	 * This is volatile so that a reset made on the completion thread is seen by isCompiling and
	 * compile on other threads.
	 */
	private volatile boolean m_CompileInProgress;
	
	
	public void setPriority(int priority) {
		m_Worker.setPriority(priority);
	}

	
	public BackgroundCompiler(Main main) {
		m_Main = main;
		m_Worker = new Worker();
	}
	
	
	
	/**
	 * Returns false and does nothing while a compile is running. Otherwise it starts one and
	 * returns true at once. geometryCash may be null; it is keyed by canonical path.
	 */
	public boolean compile(File basefile, Map<String, byte[]>geometryCash, CompileCompleted onDone) {
		if (m_CompileInProgress) return false;
		m_CompileInProgress = true;
		
		m_AccessedFiles.clear();
		
		FileReader.FileAccessor accessor = new FileReader.FileAccessor() {
			@Override
			public byte[] readFile(String filename) throws IOException { 
				File file = GCodeEditorPanel.resolve(basefile, filename);
				// Data served from the cache is not added to m_AccessedFiles, so the callback's
				// list covers disk reads only.
				byte[] data = (geometryCash == null ? null : geometryCash.get(file.getCanonicalPath()));
				if (data == null) {
					FileInputStream in = new FileInputStream(file);
					int done = 0;
					int filesize = (int)file.length();
					data = new byte[filesize];
					// The read loop repeats because one read may return fewer bytes than
					// requested. The buffer is sized from the file length cast to int.
					do {
						done += in.read(data, done, filesize - done);
					} while (done < filesize);
					m_AccessedFiles.add(file);
					in.close();
				}
				
				return data;
			}
		};
		
		// The sync happens before the state is copied, so the compile starts from the current
		// machine positions.
		m_Main.m_MachController.syncMachStateWithMotorPositions();
		MachState realState = m_Main.m_MachController.getMachState();
		
		// Parsing works on this copy, so changes the G-code makes to state do not touch the live
		// machine state.
		m_CompileMachState = new MachState("COMPILER", false);
		m_CompileMachState.restoreStateFrom(realState);
		
		
		Worker.Task task = new Worker.Task() {
			@Override
			public Object doInBackground() {
				long now = System.nanoTime();
				String gcodeFilename = (basefile != null ? basefile.getName() : "anonymous");
				try {
					Machcode machcode = m_Main.m_Parser.parseFile(m_CompileMachState, accessor, gcodeFilename);
					
					
					// Both settings are stored as percentages; for example, 150 gives 1.5. toolDia
					// is forced to 0 when miter join is off.
					double toolDia = m_CompileMachState.getParamDouble(MachParam.RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE) / 100;
					if (!m_CompileMachState.getParamBoolean(MachParam.RADIUS_COMPENSATION_MITER_JOIN)) {
						toolDia = 0;
					}
					
					double arcTolerance = m_CompileMachState.getParamDouble(MachParam.RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE) / 100;
					
					RadiusCompensator.process(machcode, toolDia, arcTolerance);
				}
				catch (Parser.ParseException pexc) {
					return pexc;
				}
				catch (Exception exc) {
					exc.printStackTrace();
					// Any other failure is reported as an error of the main file, so the caller
					// still gets a result.
					return new Parser.ParseException(null, exc.toString(), new FilePos(gcodeFilename, 0, null));
				}
				now = System.nanoTime() - now;
				return m_Main.m_Parser.getMachCode();
			}
			
			@Override
			public void onBackroundTaskCompleted(Object result) {
				// The finally block resets the in-progress flag even if the callback throws, so
				// one failing callback does not block later compiles.
				try {
					if (result instanceof Parser.ParseException) {
						onDone.compileError(m_AccessedFiles, (Parser.ParseException)result);
					}
					else if (result instanceof Machcode) {
						onDone.compileCompleted(m_AccessedFiles, (Machcode)result);
					}
					else if (result instanceof Exception) {
						((Exception)result).printStackTrace();
					}
				}
				finally {
					m_CompileInProgress = false;
					m_AccessedFiles.clear();
					m_CompileMachState = null;
				}
			}
		};
		
		m_Worker.execute(task);
		
		return true;
	}
	
	
	
	public boolean isCompiling() {
		return m_CompileInProgress;
	}
	
	
}
