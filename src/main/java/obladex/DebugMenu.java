/*
 * Builds a red-backed Swing menu bar holding one Debug menu, whose single item, Load Logged
 * Toolpath, opens a file dialog in the debuglogs folder under Main.m_HomeDir and passes the chosen
 * file to ParseToadCommLog.parse. The bar, the menu and the item get Swing's basic look-and-feel
 * UI classes by reflection, so they use the basic delegates whatever look and feel is active. If
 * creating one fails, the stack trace is printed and the default UI stays.
 */
package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.FileDialogCallback;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

public class DebugMenu
{
    public JMenuBar createDebugMenuBar()
    {
        // Set before the menu UIs are installed so they pick it up; as a UIManager default it also
        // affects menus created later elsewhere.
        UIManager.put("Menu.background", Color.RED);

        JMenuBar basicMenuBar = new JMenuBar();

        JMenu menu = new JMenu("Debug");

        try
        {
            basicMenuBar.setUI(
                    (javax.swing.plaf.MenuBarUI)
                            Class.forName("javax.swing.plaf.basic.BasicMenuBarUI").getConstructor().newInstance());
            // The JMenu is given BasicMenuUI, the menu-specific subclass of the plain menu item UI.
            menu.setUI(
                    (javax.swing.plaf.MenuItemUI)
                            Class.forName("javax.swing.plaf.basic.BasicMenuUI").getConstructor().newInstance());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        m_PlotLogAction = new AbstractAction("Load Logged Toolpath...") {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                        UWKit.showFileDialog(Main.m_HomeDir + "debuglogs", false,
                                             new FileDialogCallback()
                                             {
                                                 @Override
                                                 public void onFileSelected(String file)
                                                 {
                                                     // Nothing is parsed when the dialog gives back null.
                                                     if (file != null)
                                                     {
                                                         ParseToadCommLog.parse(file);
                                                     }
                                                 }
                                             });
            }
        };

        menu.add(newJMenuItem(m_PlotLogAction));
        basicMenuBar.add(menu);

        return basicMenuBar;
    }

    private JMenuItem newJMenuItem(Action action)
    {
        JMenuItem item = new JMenuItem();
        // setAction takes the item's text from the action's name.
        item.setAction(action);
        try
        {
            item.setUI((javax.swing.plaf.MenuItemUI) Class.forName("javax.swing.plaf.basic.BasicMenuItemUI").getConstructor().newInstance());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return item;
    }

    private Action m_PlotLogAction;
}
