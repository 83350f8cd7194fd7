/*
 * Asks the user, through confirm and file dialogs, whether to load the machine configuration from
 * a chosen file or to save a copy of it to one, and then calls loadState or saveState on the
 * controller's MachState. Each public method only opens its confirm dialog, and the work happens
 * later in the dialog callbacks, which read the start folder from the FILEDIALOG_START_DIRECTORY
 * parameter. Failures are reported through the main window's setButtonErrorAndBeep instead of
 * being thrown. Loading reopens the file dialog after each failed read, using the static callback
 * field that every load call shares.
 */
package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.FileDialogCallback;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.io.FileNotFoundException;

public class ConfigSaveOnAndroid {

    /**
     * Runs the load prompt and then the save prompt, one right after the other.
     */
    public static void testx(final Main main)
    {
        loadConfigFromFileSystem(main);
        saveConfigToFileSystem(main);
    }


    public static void loadConfigFromFileSystem(final Main main)
    {
        // Declared final so the anonymous callbacks below can capture it.
        final MachState state = main.m_MachController.getMachState();

        UWKit.showConfirmDialog("Load configuration from the file system",
                    "No configuration found -- do you want to browse the file system for it?",
                    "Yes", null, "No",
                    new DialogCallback()
                    {
                        @Override
                        public void onClose(DialogOptions selected)
                        {
                            // Any other choice, including No, closes the prompt without opening a
                            // file dialog.
                            if (selected == DialogOptions.YES)
                            {
                                String hint = state.getParamString(MachParam.FILEDIALOG_START_DIRECTORY);

                                // Stored in the static field instead of a local so the callback
                                // can pass itself back to showFileDialog after a failed read; each
                                // call to this method replaces the previous callback.
                                m_FileSelectedCallback = new FileDialogCallback()
                                        {
                                            @Override
                                            public void onFileSelected(String file)
                                            {
                                                // A null file does nothing, which also ends the
                                                // retry loop.
                                                if (file != null)
                                                {
                                                    boolean ok = false;

                                                    // ok becomes true only if loadState returns without
                                                    // throwing.
                                                    try
                                                    {
                                                        state.loadState(file);
                                                        ok = true;
                                                    }
                                                    catch (FileNotFoundException e)
                                                    {
                                                        main.m_MainWindow.setButtonErrorAndBeep("Reading config file '" + file + "' failed " +
                                                                "because it could not be found " +
                                                                "");
                                                    }
                                                    catch (IllegalArgumentException e)
                                                    {
                                                        main.m_MainWindow.setButtonErrorAndBeep("Reading config file failed, " + e.getMessage());
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        // Catching Exception last reports any other failure
                                                        // instead of letting it escape the dialog callback.
                                                        main.m_MainWindow.setButtonErrorAndBeep("Reading config file failed with exception " + e);
                                                    }

                                                    // Let the user pick another file until loading succeeds
                                                    if (ok == false)
                                                    {
                                                        UWKit.showFileDialog(hint, false, m_FileSelectedCallback);
                                                    }
                                                }
                                            }
                                        };

                                // Opens the first file dialog; any later ones come only from the
                                // retry inside the callback.
                                UWKit.showFileDialog(hint, false, m_FileSelectedCallback);
                            }
                        }
                    });
    }

    public static void saveConfigToFileSystem(final Main main)
    {
        final MachState state = main.m_MachController.getMachState();

        UWKit.showConfirmDialog("Save configuration to file system",
                    "Your configuration has been saved. <br> " +
                    "" +
                    "<br>Do you also want to save a copy of the configuration to the file system?",
                    "Yes", null, "No",
                    new DialogCallback()
                    {
                        @Override
                        public void onClose(DialogOptions selected)
                        {
                            if (selected == DialogOptions.YES)
                            {
                                // Same start-folder parameter as the load path, so both dialogs
                                // open in the same place.
                                String hint = state.getParamString(MachParam.FILEDIALOG_START_DIRECTORY);

                                UWKit.showFileDialog(hint, true,
                                        new FileDialogCallback()
                                        {
                                            @Override
                                            public void onFileSelected(String file)
                                            {
                                                try
                                                {
                                                    // Unlike loading, a failure here is reported once
                                                    // and the dialog is not reopened.
                                                    state.saveState(file);
                                                }
                                                catch (FileNotFoundException e)
                                                {
                                                    main.m_MainWindow.setButtonErrorAndBeep("Saving config file '" + file + "' failed " +
                                                            "because it could written" +
                                                            "");
                                                }
                                                catch (IllegalArgumentException e)
                                                {
                                                    main.m_MainWindow.setButtonErrorAndBeep("Saving config file failed because it was " + e.getMessage());
                                                }
                                                catch (Exception e)
                                                {
                                                    main.m_MainWindow.setButtonErrorAndBeep("Saving config file failed with exception " + e);
                                                }
                                            }
                                        });
                            }
                        }
                    });
    }


    /**
     * Shared by every loadConfigFromFileSystem call; it holds the most recently built load
     * callback so that callback can reopen the dialog with itself.
     */
    static FileDialogCallback m_FileSelectedCallback;
}
