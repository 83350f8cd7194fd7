/*
 * Manages the tabbed G-code source editors and drives compilation of the main program from their
 * current contents. Edits and cursor moves call retrigCompile, which clears any error and arms a
 * countdown. A repeating scheduled callback decrements the countdown and calls recompile when it
 * reaches zero. recompile passes the bytes of every open tab, keyed by canonical path, to the
 * background compiler. Its callbacks open any further files the compile reports, then either mark
 * a parse error or load the resulting machine code and apply a pending zoom. m_OpenFiles and the
 * tab layout are kept in step by openFile and closeFile, and file names are resolved against the
 * main program's directory.
 */
package obladex;

import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.SourceCodeEditor;
import com.obladex.uwk.widgets.TabbedLayout;

import obladex.gcode.FilePos;
import obladex.gcode.FileReader;
import obladex.gcode.MachParam;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;

import motorcontrol.MachiningState;

/**
 * State here is changed from widget callbacks and from the repeating callback scheduled in the
 * constructor, so its fields are read and written from the same places the UI events arrive.
 */
public class GCodeEditorPanel
{
    private Main                                m_Main;
    private Button                              m_SaveButton;
    private Button                              m_CloseButton;
    private Button                              m_ReloadButton;
    private Button                              m_NewButton;
    private Button                              m_GotoButton;
    private Button                              m_LoadButton;
    /**
     * Last parse error shown; set by the private setError and reset to null by clearError.
     */
    private Parser.ParseException               m_Error;
    /**
     * The program recompile compiles and the base directory for resolve; while null, recompile
     * does nothing.
     */
    private File                                m_MainProgram;
    /**
     * File of the tab whose error line is currently marked, or null after clearError.
     */
    private File                                m_ErrorFile;
    /**
     * Last position given to setCurrentMachCode; compared by reference, so the tab scan runs only
     * when a different object arrives.
     */
    private FilePos                             m_CurrentMachCodeFilePos;
    /**
     * Countdown in timer ticks: 0 means no compile is pending, retrigCompile sets it to 5, and the
     * scheduled callback recompiles when it drops back to 0.
     */
    private int                                 m_RetrigTimer;
    private SimpleVariable                      m_ErrorText = new SimpleVariable("");
    private Layout                              m_Layout;
    /**
     * Starts true so the first successful compile resets the toolpath zoom; compileCompleted
     * clears it after one reset.
     */
    private boolean                             m_ZoomOutPending = true;
    /**
     * Argument handed to resetZoom when the pending zoom is applied.
     */
    private boolean                             m_ZoomToGrid = true;

    /**
     * Per-file record kept in m_OpenFiles; its key's presence is what marks a file as already
     * open.
     */
    private static class FileInfo
    {
        int     m_LineNo;
        boolean m_Recompile;
    }

    private TabbedLayout                              m_TabLayout;
    /**
     * Keyed by canonical path, so the same file reached through different relative paths maps to
     * one tab.
     */
    private Hashtable<String,FileInfo>       m_OpenFiles  = new Hashtable<String,FileInfo>();

    /**
     * Tabs are copied into a list first, because each close removes its tab from the layout and
     * indexing the layout while closing would shift positions.
     */
    public void closeAllSourceCodeEditors(Runnable onClose)
    {
        LinkedList<SourceCodeEditor>  all = new LinkedList<SourceCodeEditor>();
        
        for (int i=0; i<m_TabLayout.getTabCount(); i++)
        {
            all.add((SourceCodeEditor)m_TabLayout.getTab(i));
        }
        
        // The returned chain starts the first close; with no tabs it is onClose itself.
        closeSourceCodeEditors(all,onClose).run();
    }    
    
    /**
     * Builds a chain in which each editor closes only from the completion callback of the previous
     * one. For tabs [A, B] the result closes A, whose callback closes B, whose callback runs
     * onClose. The list is consumed by removeFirst, so the caller's list ends empty.
     */
    private Runnable closeSourceCodeEditors(final LinkedList<SourceCodeEditor>  tabs, final Runnable onClose)
    {
        if (tabs.isEmpty()) return onClose;
        
        final SourceCodeEditor  tab       = tabs.removeFirst();        
        final Runnable          onClose2  = closeSourceCodeEditors(tabs,onClose);
        
        return ()->closeFile(tab,onClose2);
    }
    
    /**
     * The editor's own closeFile gets a callback, and all bookkeeping waits for it, so nothing is
     * removed from m_OpenFiles or the layout until the editor reports it has closed.
     */
    private void closeFile(final SourceCodeEditor tab, Runnable onClose)
    {
        tab.closeFile (new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Same canonical form openFile uses as the key, so the remove matches.
                    String canonicalPath = tab.getFile().getCanonicalPath();
                    
                    m_OpenFiles.remove(canonicalPath);
                    
                    // Closing the main program sets m_MainProgram to null, which makes recompile a
                    // no-op until another file is loaded.
                    if (m_MainProgram != null && m_MainProgram.getCanonicalPath().equals(canonicalPath))
                    {
                        // XXX Close Machine coord sys as well and do we really have to clear 
                        // the toolpath here?
                        m_MainProgram = null;
                        m_Main.m_ToolpathDisplayPanel.clearAllToolpaths();
                    }
                    
                    m_TabLayout.removeTab(tab);
                    
                    m_CloseButton.setEnabled(false);
                    
                    // The Close button passes null, so a single close has no continuation.
                    if (onClose != null)
                    {
                        onClose.run();
                    }
                }
                catch (IOException ex)
                {
                    // If the canonical path cannot be resolved, the rest of this callback,
                    // including onClose and any later closes in a chain, is skipped.
                    ex.printStackTrace();
                }
            }            
        });        
    }
    
    public static JButton newToolbarButton (String text)
    {
        // The client property is a hint that a Swing look-and-feel may read to style the button;
        // other look-and-feels ignore it.
        JButton res = new JButton(text);
        res.putClientProperty("JButton.buttonType", "textured");            
        return res;
    }
        
    public Layout           getLayout                   () 						                            {return m_Layout;}
    
    /**
     * Stores the file's parent directory as the next file dialog start directory, then loads the
     * file as the read-only main program. Failures are reported on the main window with a beep. A
     * bare name has no parent file, so that case ends in the last catch.
     */
    public void             tryToLoadFile				(String filename)
    {
        try
        {
            String  dir = new File(filename).getParentFile().getPath();
            
            m_Main.m_MachController.getMachState().setParam(MachParam.FILEDIALOG_START_DIRECTORY, dir);
            
            loadFile(false, new File(filename));
        }
        catch (FileNotFoundException fnf)
        {
            m_Main.m_MainWindow.setButtonErrorAndBeep("Opening file '"+filename+"' failed because it could not be found ");
        }
        catch (IllegalArgumentException ia)
        {   
            ia.printStackTrace();
            m_Main.m_MainWindow.setButtonErrorAndBeep("Opening file failed,  "+ia.getMessage());                            
        }
        catch (Exception otherwise)
        {   
            otherwise.printStackTrace();
            m_Main.m_MainWindow.setButtonErrorAndBeep("Opening file failed with exception "+otherwise);                            
        }
    }
        
    /**
     * Save needs a stopped machine and a dirty selected editor. Close needs a stopped machine and
     * a selection. Goto is the only button also allowed while paused.
     */
    public void enableButtons()
    {
        boolean 			paused = (MachiningState.PAUSED==m_Main.m_MachController.getMachiningState());
        boolean             stopped = (MachiningState.STOPPED==m_Main.m_MachController.getMachiningState());
        SourceCodeEditor    editor = (SourceCodeEditor)m_TabLayout.getSelectedTab();
        
        m_SaveButton.setEnabled             (stopped && editor != null && editor.isDirty());
        m_CloseButton.setEnabled            (stopped && editor != null);
        m_NewButton.setEnabled              (stopped);        
        m_LoadButton.setEnabled             (stopped);
        m_GotoButton.setEnabled             (stopped||paused);        
    }
    
    /**
     * Builds the layout, wires the five buttons, creates the tab layout and starts the countdown
     * callback; enableButtons at the end sets the initial button states from the machining state.
     */
    public GCodeEditorPanel(Main main,
                            Layout outerLayout)
    {
        // Only the minimum and preferred widths in the layout constraint differ: 200 here, 300
        // otherwise.
        if (Main.isAndroid())
        {
            m_Layout = UWKit.newTitledLayout("G-code", "flowy,fill, width 200:200:");
        }
        else
        {
            m_Layout = UWKit.newTitledLayout("G-code", "flowy,fill, width 300:300:");
        }
        
        {        
            m_Main 	= main;
            
            Layout  quickLinks = UWKit.newLayout("flowy,fillx");
            
            quickLinks.add(m_LoadButton     = UWKit.newButton ("Load"  ),"growx");
            quickLinks.add(m_SaveButton     = UWKit.newButton ("Save"  ),"growx");
            quickLinks.add(m_CloseButton    = UWKit.newButton ("Close" ),"growx");
            quickLinks.add(m_NewButton      = UWKit.newButton ("New" ),"growx");        
            // Enabled now, but enableButtons at the end of the constructor sets it again from the
            // machining state.
            m_NewButton.setEnabled(true);        
            quickLinks.add(m_GotoButton     = UWKit.newButton ("Goto"  ),"growx");
                    
            // New closes every editor in order and only then clears toolpaths. It then schedules a
            // zoom to the grid and opens Untitled.txt as an editable main program.
            m_NewButton.addActionListener (
            new ActionListener()
            {
                @Override
                public void onAction()
                {
                    closeAllSourceCodeEditors 
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // XXX Close Machine coordinate system, Fixture offset and tool data as well
                                    m_Main.m_ToolpathDisplayPanel.clearAllToolpaths();
                                    GCodeEditorPanel.this.scheduleZoomOut(true);
                                    // A relative name, so it resolves against the process working
                                    // directory.
                                    GCodeEditorPanel.this.loadFile(true, new File("Untitled.txt"));
                                }
                                catch (java.io.FileNotFoundException canceled)
                                {
                                    // ignore
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    );
                }
            }
            );
    
            
            // Closes only the selected tab; with no selection nothing happens.
            m_CloseButton.addActionListener(
            new ActionListener()
            {
                @Override
                public void onAction()
                {
                    SourceCodeEditor sourceCodeEditor = (SourceCodeEditor)m_TabLayout.getSelectedTab();
                    
                    if (sourceCodeEditor != null)
                    {
                        closeFile(sourceCodeEditor,null);
                    }
                }
            }
            );            
            
            // Load first closes every editor. The callback then makes sure the machine is paused
            // or stopped and stops the cycle before showing the dialog.
            m_LoadButton.addActionListener(
            new ActionListener()
            {
                public void onAction()
                {
                    closeAllSourceCodeEditors
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                m_Main.m_MachController.ensurePausedOrStopped(null);
                                m_Main.m_MachController.stopCycle       ();                    

                                // The dialog opens in the directory that tryToLoadFile last
                                // stored.
                                UWKit.showFileDialog
                                (  
                                    m_Main.m_MachController.getMachState().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), 
                                    false, // forSave 
                                    new FileDialogCallback()
                                    {
                                        @Override
                                        public void onFileSelected(String fname)
                                        {
                                            // A null name means the dialog was dismissed; the
                                            // editors stay closed and the toolpaths are kept.
                                            if (fname != null)
                                            {
                                                m_Main.m_ToolpathDisplayPanel.clearAllToolpaths();                    
                                                // A loaded file gets a zoom reset without snapping
                                                // to the grid, unlike New.
                                                GCodeEditorPanel.this.scheduleZoomOut(false);
                                                GCodeEditorPanel.this.tryToLoadFile (fname);
                                            }
                                        }                                    
                                    }
                                );
                            }
                        }
                    );
                }
            }
            );
            
            
            // Goto converts the selected editor's selection start into a line number and asks the
            // machine controller to jump there. It is only allowed when paused or stopped; with no
            // selected tab the resulting exception is caught below.
            m_GotoButton.addActionListener(
            new ActionListener()
            {
                @Override
                public void onAction()
                {
                    try
                    {
                        MachiningState state = m_Main.m_MachController.getMachiningState();
                        
                        if (state == MachiningState.PAUSED || state == MachiningState.STOPPED)
                        {
                            SourceCodeEditor sourceCodeEditor = (SourceCodeEditor)m_TabLayout.getSelectedTab();
                            
                            gotoLine(sourceCodeEditor, sourceCodeEditor.getSelectionStart());
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            );
            
            // Saving may change the editor's file (a save under a new name), so the path is read
            // before and after saving to detect that.
            m_SaveButton.addActionListener(
            new ActionListener()
            {
                public void onAction()
                {
                    SourceCodeEditor    sourceCodeEditor = getCurrentFile();
        
                    if (sourceCodeEditor != null)
                    {                
                        try
                        {
                            // Captured before the save so a rename of the main program can be
                            // recognised afterwards.
                            String mainPath         = m_MainProgram != null ? m_MainProgram.getCanonicalPath() : null;
                            String srcPathBefore    = sourceCodeEditor.getFile().getCanonicalPath();
                            
                            sourceCodeEditor.saveFile();
                            
                            String srcPathAfter     = sourceCodeEditor.getFile().getCanonicalPath();
                            
                            // Moves the m_OpenFiles entry to the new key so openFile and closeFile
                            // keep finding it. A save of /a/x.nc as /a/y.nc moves the entry from
                            // the first path to the second.
                            if (!srcPathBefore.equals(srcPathAfter))
                            {
                                FileInfo info = m_OpenFiles.remove(srcPathBefore);
                                
                                if (info != null)
                                {
                                    m_OpenFiles.put(srcPathAfter, info);
                                }
                            }
                            
                            //
                            //  If Save As has been used, set main program
                            //
                            if (mainPath != null && mainPath.equals(srcPathBefore) && !srcPathBefore.equals(srcPathAfter)) 
                            {
                                // Just assign main program, don't close any files or 
                                // reset the toolpath because this might result in too 
                                // many changes for a single save operation.
                                m_MainProgram = sourceCodeEditor.getFile();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            );
            
            // Created after the buttons and before the callback below, which reads m_TabLayout
            // through recompile.
            m_TabLayout   = UWKit.newTabbedLayout();
            
            // Any change of selected tab re-evaluates which buttons apply to the newly selected
            // editor.
            m_TabLayout.addTabListener(
            new TabbedLayout.TabListener()
            {
                PropertyChangeListener 				listener = null;

                public void tabChanged(TabbedLayout layout)
                {
                    enableButtons();
                }
            }
            );        
            
            m_Layout.add(m_TabLayout  ,"grow,push");
            m_Layout.add(quickLinks,"east,gapleft 4,gapright 2,gaptop 20,growx");
            {
                // Repeats with the 100/100 arguments. After retrigCompile sets the counter to 5,
                // recompile runs on the fifth tick.
                UWKit.scheduleInEDT(100,100,new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try 
                        {
                        	// Idle ticks at 0 do nothing, so recompile only fires on the step from
                        	// 1 to 0.
                        	if (m_RetrigTimer > 0)
                        	{
                        		m_RetrigTimer--;
                        		
                        		if (m_RetrigTimer == 0)
                        		{
                        			recompile();
                        		}
                        	}
                        }
                        catch (Exception ex) 
                        {
                            // Exceptions from recompile are printed here so the repeating callback
                            // keeps running.
                            ex.printStackTrace();
                        }
                    }
                });
            }        
        }
        enableButtons();
    }

    public void loadFile(boolean forEditing, File src) throws Exception 
    {
        // openFile does nothing if the file is already open, so loading an open file just makes it
        // the main program.
        openFile(forEditing,src);
        
        // Set even if openFile failed and printed an IOException, so the next compile still
        // targets this file.
        m_MainProgram = src;
        
        retrigCompile();
    }

    /**
     * Only records the request; compileCompleted applies it after the next successful load into
     * the machine.
     */
    void scheduleZoomOut(boolean zoomToGrid) 
    { 
        m_ZoomOutPending    = true;
        m_ZoomToGrid        = zoomToGrid;
    }

    private SourceCodeEditor getCurrentFile()
    {
        return (SourceCodeEditor)m_TabLayout.getSelectedTab();
    }
    
    /**
     * Removes the error text from the main window when one exists, forgets the stored error, and
     * clears the marker in every tab by passing -1.
     */
    private void clearError()
    {
        if (this.m_Main != null)
        {
            if (this.m_Main.m_MainWindow != null)
            {
                this.m_Main.m_MainWindow.setParseErrorText(null);
            }
        }
        
        m_Error     = null;
        m_ErrorFile = null;
        
        for (int i=0; i<m_TabLayout.getTabCount(); i++)
        {
            ((SourceCodeEditor)m_TabLayout.getTab(i)).setErrorLine(-1);
        }
    }

    /**
     * Marks a line without touching m_Error or the window text. The name is resolved against the
     * main program's directory and compared with each tab's File by equals, which compares paths
     * as written rather than canonically. Only the first matching tab is marked.
     */
    public void setError(FilePos fpos)
    {
        File resolved = resolve(m_MainProgram,fpos.getFileName());
        
        for (int i=0; i<m_TabLayout.getTabCount(); i++)
        {
            SourceCodeEditor    file     = ((SourceCodeEditor)m_TabLayout.getTab(i));
            File                resolved2 = file.getFile();    
            
            if (resolved2.equals(resolved))
            {
                m_ErrorFile = resolved2;
                file.setErrorLine(fpos.getLineNo());
                break;
            }
        }        
    }

    /**
     * Stores the error, shows a one-line message, and marks the error line in the matching tab.
     */
    private void setError(Parser.ParseException error)
    {
        m_Error         = error;
        
        FilePos     fpos = error.getFilePos();
        String      fname = m_TabLayout.getTabCount() > 1 ? (" file '"+fpos.getFileName()+"'") : "";
        String      txt  = error.getError()+".   (line "+fpos.getLineNo()+fname+")";
        
        this.m_Main.m_MainWindow.setParseErrorText(txt);

        File    resolved = resolve(m_MainProgram,error.getFilePos().getFileName());
        
        for (int i=0; i<m_TabLayout.getTabCount(); i++)
        {
            SourceCodeEditor    file     = ((SourceCodeEditor)m_TabLayout.getTab(i));
            File                resolved2 = file.getFile();
            
            if (resolved2.equals(resolved))
            {
                m_ErrorFile = resolved2;
                file.setErrorLine(fpos.getLineNo());                
                break;
            }
        }
    }
    
    /**
     * Arms the countdown only when it is idle. Calls made while it is counting neither clear the
     * error again nor restart the count, so a compile runs five ticks after the first call of a
     * burst, not the last.
     */
    public void retrigCompile()
    {
    	//
    	//  Loading is delayed by 0.5sec to give the UI time to update. 
    	//  Besides that it also collates multiple retrigCompile() calls and reduces
    	//  the flickering of error messages
    	//
    	if (m_RetrigTimer == 0)
    	{
	        clearError     ();
	        
	        m_RetrigTimer =  5;
    	}
    }
    
    /**
     * Editors are editable while stopped or during loading states; Goto follows the
     * paused-or-stopped rule of enableButtons.
     */
    public void setEnabled(MachiningState machiningState)
    {
        boolean enabled = (machiningState==MachiningState.STOPPED || 
        				   machiningState==MachiningState.LOADING ||
        				   machiningState==MachiningState.START_LOADING);
        
        for 
        (
            int ti=0; 
            ti<m_TabLayout.getTabCount(); 
            ti++
        )
        {
            ((SourceCodeEditor)m_TabLayout.getTab(ti)).setEnabled(enabled);
        }
        
        m_GotoButton.setEnabled((machiningState==MachiningState.PAUSED) || 
                                (machiningState==MachiningState.STOPPED));
    }
    
    /**
     * Highlights the line being executed. Tabs are matched by bare file name only, so every tab
     * whose name matches is selected in turn and gets the line, and the others get -1. A null
     * position clears every marker.
     */
    public void setCurrentMachCode(FilePos curpos)
    {
        if (curpos != m_CurrentMachCodeFilePos)
        {
            m_CurrentMachCodeFilePos = curpos;
            
            String      fname = "";
            
            if (curpos != null)
            {
                fname = curpos.getFileName();
            }
            
            m_TabLayout.getSelectedTab();
            
            for (int ti=0; ti<m_TabLayout.getTabCount(); ti++)
            {
                SourceCodeEditor    tab = (SourceCodeEditor)m_TabLayout.getTab(ti);
                
                if (curpos != null && tab.getFile().getName().equals(fname))
                {
                    m_TabLayout.setSelectedTab(tab);
                    tab.setCurrentLine(curpos.getLineNo());
                }
                else
                {
                    tab.setCurrentLine(-1);  
                }
            }
        }
    }
    
    /**
     * Converts a byte offset into a 1-based line number by counting the newlines before the
     * offset. For "G0\nG1" with the cursor at offset 3, the newline at offset 2 is counted,
     * giving line 2; with the cursor at offset 2 (end of "G0") it is line 1.
     */
    private void gotoLine(SourceCodeEditor sourceCodeEditor, int cursorPos)
    {
        byte[]  filedata        = sourceCodeEditor.getBytes();
        int     curline         = 1;
        
        for (int i=0; i<filedata.length; i++)
        {
            // Bytes at and after the cursor are not counted, so a newline under the cursor still
            // belongs to the earlier line.
            if (i >= cursorPos)
            {
                break;
            }
            
            if (filedata[i] == '\n')
            {
                curline++;
            }
        }
        
        // Only the bare file name is passed, not its path.
        m_Main.m_MachController.gotoLine(sourceCodeEditor.getFile().getName(), curline);            
    }
    
    /**
     * Creates an editor tab for a file unless its canonical path is already registered. It also
     * hooks listeners so cursor moves retrigger compiles and dirty changes update titles. An
     * IOException is printed and no tab is added.
     */
    private void openFile(boolean forEditing, File src)
    {
        try
        {
            String  path = src.getCanonicalPath();
            
            if (!m_OpenFiles.containsKey(path))
            {
                final SourceCodeEditor  element = UWKit.newSourceCodeEditor(forEditing, src);                
                FileInfo                info    = new FileInfo();
                
                // The same canonical path as the check above, so later lookups find this entry.
                m_OpenFiles.put(src.getCanonicalPath(), info);
                m_CloseButton.setEnabled(true);
                
                m_TabLayout.addTab(element.getFile().getName(),element);
                
                // A cursor or selection move also retriggers a compile, not only an edit.
                element.setSelectionListener(
                new SourceCodeEditor.SelectionListener()
                {                    
                    @Override
                    public void selectionChanged(int start, int end)
                    {
                        retrigCompile();
                    }
                }
                );
                
                // wasDirty remembers the last state seen, so updateDirty runs only on
                // clean-to-dirty or dirty-to-clean changes, not on every keystroke.
                element.setEditListener(
                new SourceCodeEditor.EditListener()
                {                    
                    boolean wasDirty  = false;
                    int     lineNo    = 0;
                    
                    @Override
                    public void contentsChanged(SourceCodeEditor mle)
                    {
                        if (element.isDirty() != wasDirty)
                        {
                            wasDirty = !wasDirty;
                            updateDirty();
                        }
                    }
                }
                );
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Rebuilds every tab title with a trailing "*" when dirty, so "part.nc" becomes "part.nc*".
     * The Save button follows the selected tab's dirty flag.
     */
    private void updateDirty()
    {
        for (int i=0; i<m_TabLayout.getTabCount(); i++)
        {
            SourceCodeEditor tab = (SourceCodeEditor)m_TabLayout.getTab(i);
            
            m_TabLayout.setTitleAt(i, tab.getFile().getName()+(tab.isDirty()?"*":""));
            
            if (tab == m_TabLayout.getSelectedTab())
            {
                m_SaveButton.setEnabled(tab.isDirty ());
            }
        }        
    }
    
    /**
     * Prefixes the parent file's directory to the name. With parent /jobs/main.nc and name sub.nc
     * the result is /jobs/sub.nc; with a null parent, or a parent without a directory, the name is
     * used as given.
     */
    public static File resolve(File parent, String name)
    {
        String          dir = "";
        
        if (parent != null)
        {
            if (parent.getParent() != null)
            {
                dir = parent.getParent()+File.separator;
            }
        }
        
        return new File (dir + name);
    }
    
    public File getMainProgramFile()
    {
        return m_MainProgram;
    }
    
    /**
     * The open tabs' bytes are snapshotted when this method is called. readFile resolves names
     * against m_MainProgram as it is at read time and serves a snapshot when one matches the
     * canonical path; otherwise it reads the file from disk.
     */
    public FileReader.FileAccessor getFileAccessorForMainFile()
    {
        final LinkedHashMap<String,byte[]>  files = new LinkedHashMap<String,byte[]>();
        
        for (int i=0; i<m_TabLayout.getTabCount(); i++)
        {
            SourceCodeEditor    tab = (SourceCodeEditor)m_TabLayout.getTab(i);
            byte[]              buf = tab.getBytes();
            
            try
            {
                files.put(tab.getFile().getCanonicalPath(), buf);
            }
            catch (IOException ex)
            {
                // A tab whose path cannot be resolved is left out of the snapshot, so readFile
                // falls back to disk for it.
                ex.printStackTrace();
            }
        }
                
        return 
        new FileReader.FileAccessor()
        {
            @Override
            public byte[] readFile(String filename) throws IOException
            {
                File        file = resolve(m_MainProgram, filename);                
                byte[]      buf = files.get(file.getCanonicalPath());
                    
                if (buf == null)
                {                        
                    FileInputStream     in     = new FileInputStream(file);
                    int                 offset = 0;
                    // The buffer is sized from the file length at this moment, cast to int.
                    int                 size   = (int)file.length();
                    
                    buf = new byte[size];
                    
                    for (;;)
                    {
                        // read may return fewer bytes than asked, so the offset advances until the
                        // buffer is full.
                        offset += in.read(buf,offset,size-offset);
                        
                        if (offset >= size)
                        {
                            break;
                        }
                    }
                    
                    in.close();
                }
                
                return buf;
            }            
        };
    }    

    /**
     * Opens, as read-only tabs, the files the compiler reports; files that are already open are
     * skipped by openFile.
     */
    private void openFiles(List<File> files)
    {
        for (File file:files)
        {
            openFile(false, file);
        }
    }
    
    /**
     * Compiles the main program only while the machine is stopped or paused; when it is busy, the
     * request is handed to the machine state's retrigCompile instead.
     */
    private void recompile() throws Exception
    {
        if (m_MainProgram != null)
        {
            MachiningState machineState = m_Main.m_MachController.getMachiningState();
            
            if (machineState == MachiningState.STOPPED || machineState == MachiningState.PAUSED)
            {
                System.out.println("RECOMPILE STARTED");
                // Both callbacks below reset this flag, on error as well as on success.
                m_Main.m_MachController.setCompiling(true);
                
                // 
                //  The content and path of all open files.
                // 
                LinkedHashMap<String,byte[]>    files = new LinkedHashMap<String,byte[]>();
                
                // Buffers come from the editors, so unsaved edits are what gets compiled.
                for (int i=0; i<m_TabLayout.getTabCount(); i++)
                {
                    SourceCodeEditor    tab = (SourceCodeEditor)m_TabLayout.getTab(i);
                    byte[]              buf = tab.getBytes();
                    
                    files.put(tab.getFile().getCanonicalPath(), buf);
                }
                         
                //
                //  XXX This should handle any MachCode as well not just recompiled GCode
                //
                m_Main.m_Compiler.compile
                (
                    m_MainProgram,
                    files,
                    new BackgroundCompiler.CompileCompleted()
                    {
                        @Override
                        public void compileError(List<File> openFiles, Parser.ParseException error)
                        {
                            // Files are opened before the error is marked, so a tab exists for an
                            // error located in a file that was not yet open.
                            GCodeEditorPanel.this.openFiles(openFiles);
                            GCodeEditorPanel.this.setError (error);
                            m_Main.m_MachController.setCompiling(false);
                        }
    
                        @Override
                        public void compileCompleted(List<File> openFiles, Machcode mc)
                        {
                            System.out.println("RECOMPILE COMPLETED");
                            // An error of an earlier compile that came in after the last edit
                            // no longer holds.
                            GCodeEditorPanel.this.clearError();
                            // The flag is reset before the result is loaded.
                            m_Main.m_MachController.setCompiling(false);
                            GCodeEditorPanel.this.openFiles(openFiles);
                            
                            // The state is read again because the compile ran in the background
                            // and the machine may have started meanwhile; the code is loaded only
                            // if it is still stopped or paused.
                            MachiningState newMachState = m_Main.m_MachController.getMachiningState();
                            
                            if (newMachState == MachiningState.STOPPED || newMachState == MachiningState.PAUSED)
                            {
                                // The second argument is true when the machine is paused.
                                m_Main.m_MachController.load(mc,newMachState==MachiningState.PAUSED);
                                
                                // The zoom reset happens once per scheduleZoomOut call, on the
                                // first successful load after it.
                                if (m_ZoomOutPending)
                                {
                                    m_ZoomOutPending = false;
                                    m_Main.m_ToolpathDisplayPanel.resetZoom(m_ZoomToGrid);
                                }
                            }
                        }        
                    }
                );
            }
            else
            {
                // The machine is busy, so the compile is retriggered for later.
                m_Main.m_MachController.getMachState().retrigCompile();
            }
        }
    }
}
