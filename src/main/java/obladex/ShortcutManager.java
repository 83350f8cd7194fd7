/*
 * Keeps keyboard/joystick shortcuts mapping a key name to an action name, loads and saves them as
 * indexed machine parameters, and routes key events to the mapped action. m_Shortcuts keeps order
 * for saving and the UI rows, while m_ShortcutsMap gives lookup by key; adds, deletes and rebinds
 * update both. While m_Capture is set, dispatchShortcutEvent stores the next key in m_CapturedKey
 * for the key-choice dialogs instead of running an action. getLayout builds the editing panel and
 * fills m_ActionNames before any row is created.
 */
package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.util.Hashtable;
import java.util.LinkedList;

public class ShortcutManager {
	/**
	 * All action names followed by "Undefined"; these are the choices and values of each row's
	 * combo box.
	 */
	private String[] m_ActionNames;

	/**
	 * Shared width constraint so the header label, key buttons and new-shortcut button line up.
	 */
	private static String BUTTON_SIZE = "width 150:150:150";

	static class ShortcutEntry {
		String m_KeyName;
		String m_ActionName;

		ShortcutEntry(String k,String a) {
			m_KeyName = k;
			m_ActionName = a;
		}
	}

	private Main m_Main;
	private LinkedList<ShortcutEntry> m_Shortcuts = new LinkedList<>();
	private Hashtable<String,ShortcutEntry> m_ShortcutsMap = new Hashtable<>();
	private boolean m_Capture;
	private String m_CapturedKey;

	/**
	 * A duplicate key adds a second list entry, while the map keeps only the later one.
	 */
	private void addShortCut(ShortcutEntry sc) {
		m_Shortcuts.add(sc);
		m_ShortcutsMap.put(sc.m_KeyName,sc);
	}

	public ShortcutManager(Main main) {
		m_Main = main;
	}

	/**
	 * Appends to the existing entries without clearing them. Entries with a null key or action are
	 * skipped, and an exception at one index is logged while loading continues with the next.
	 */
	public void loadShortcuts(MachState ms) {
		int len = ms.getParamInt(MachParam.NUMBER_OF_SHORTCUTS);
		for(int i=0; i< len; i++) {
			String k=null;
			String a=null;
			try {
				k = ms.getParamString(MachParam.SHORTCUTS_KEY_NAME_OFFSET,i);
				a = ms.getParamString(MachParam.SHORTCUTS_ACTION_NAME_OFFSET,i);
				if (k != null && a != null) {
					addShortCut(new ShortcutEntry(k,a));
				}
			} catch (Exception e) {
				System.err.println("Failed to load short cut key='"+k+"' action='"+a+"' no "+i);
			}
		}
	}

	/**
	 * Writes the count, then the entries at indices 0 to size-1 in list order, which is the layout
	 * loadShortcuts reads back.
	 */
	public void storeShortcuts(MachState ms) {
		int size = m_Shortcuts.size();
		ms.setParam(MachParam.NUMBER_OF_SHORTCUTS,size);
		int i=0;
		for(ShortcutEntry sc:m_Shortcuts) {
			ms.setParam(MachParam.SHORTCUTS_KEY_NAME_OFFSET,i,sc.m_KeyName);
			ms.setParam(MachParam.SHORTCUTS_ACTION_NAME_OFFSET,i,sc.m_ActionName);
			i++;
		}
	}
	public static enum Press {
		PRESSED,RELEASED,PRESSED_LONG
	}

	/**
	 * Returns false only when not capturing and the key has no shortcut; a captured key, or a
	 * mapped key whose action is missing, counts as handled. In capture mode the press kind is
	 * ignored, so a release also ends the capture.
	 */
	public boolean dispatchShortcutEvent(Object eve,Press press,String k) {
		if (m_Capture) {
			m_CapturedKey = k;
			m_Capture = false;
			UWKit.closeDialog();
		} else {
			ShortcutEntry sc = m_ShortcutsMap.get(k);
			if (sc != null) {
				UserActions.Action action = m_Main.m_Actions.getActionByName(sc.m_ActionName);
				if (action == null) {
					Main.m_MainWindow.setButtonErrorAndBeep("Action '"+sc.m_ActionName+"' defined for key/button '"+k+"' does not exist.");
				} else {
					if (press == Press.PRESSED) {
						action.callOnPressed(eve);
					}
					if (press == Press.RELEASED) {
						action.callOnReleased(eve);
					}
					if (press == Press.PRESSED_LONG) {
						action.callOnPressedLong(eve);
					}
				}
			} else {
				return false; // no action
			}
		}
		return true;
	}

	private void createButtons(final Layout l,final ShortcutEntry sc) {
		// One-element array so the listeners, which need a final reference, still see the key name
		// after a rebind.
		final String[] ks = new String[] {sc.m_KeyName};
		SimpleVariable currentActionNameValRef = new SimpleVariable(sc.m_ActionName);
		final Button b = UWKit.newButton(ks[0]);
		l.add(b,BUTTON_SIZE);
		final ComboBox cb = UWKit.newComboBox(currentActionNameValRef,m_ActionNames,m_ActionNames);
		l.add(cb,"wrap");

		b.addActionListener(new ActionListener() {
			@Override
			public void onAction() {
				m_Capture = true;
				m_CapturedKey = null;
				UWKit.showInformationDialog("Set Shortcut","<b>Press a Keybaord Key or Joystick Button to define a shortcut key,</b><br><br> or press Delete to remove this shortcut.<br<bRor click Cancel",
					"Delete",null,"Cancel",new DialogCallback() {
					@Override
					public void onClose(DialogOptions option) {
						// The YES option removes the entry from both collections and removes the
						// row widgets.
						if (option == DialogOptions.YES) {
							// Remove
							m_Shortcuts.remove(sc);
							m_ShortcutsMap.remove(ks[0]);
							l.remove(b);
							l.remove(cb);
							l.relayout();
						} else {
							if (m_CapturedKey != null) {
								// This is also true when the same key is pressed again, so
								// rebinding to the current key shows the conflict dialog.
								if (m_ShortcutsMap.containsKey(m_CapturedKey)) {
									// Conflict
									UWKit.showErrorDialog("Shortcut Conflict","<b>The shortcut you have selected, '"+m_CapturedKey+"', is already in use.</b><br><br>You must delete the previous usage before you can continue.",
											null,null,"OK", null);
								} else {
									// Re-keys the map: the entry is removed under the old name,
									// renamed, and stored under the new one. The list holds the
									// same object, so it sees the new name.
									ShortcutEntry sc = m_ShortcutsMap.get(ks[0]);
									m_ShortcutsMap.remove(ks[0]);
									ks[0] = m_CapturedKey;
									b.setText(ks[0]);
									sc.m_KeyName = ks[0];
									m_ShortcutsMap.put(sc.m_KeyName,sc);
								}
							}
						}
					}
				});
			}
		});
		currentActionNameValRef.addObserver(new VariableObserver() {
			@Override
			public void valueChanged(Variable v) {
				// Looks the entry up by the current key, so a combo change still reaches the entry
				// after a rebind.
				m_ShortcutsMap.get(ks[0]).m_ActionName = v.getValue().toString();
			}
		});
	}

	public Layout getLayout(Main main) {
		String[] allActions = main.m_Actions.getActionNames();
		// E.g. actions {A, B} give {A, B, "Undefined"}.
		m_ActionNames = new String[allActions.length+1];
		m_ActionNames[allActions.length] = "Undefined";
		System.arraycopy(allActions, 0, m_ActionNames, 0, allActions.length);
		Layout l = UWKit.newTitledLayout("Keyboard/Joystick Shortcuts");
		Layout scroll = UWKit.newScrollLayout();
		Layout sl = UWKit.newLayout("filly");
		l.add(UWKit.newLabel("Key/Button"),"gap 10,"+BUTTON_SIZE);
		l.add(UWKit.newLabel("Action"),"wrap");
		l.add(scroll,"height 180,span 2");
		scroll.add(sl);
		main.m_Actions.getActionNames();
		for(ShortcutEntry sc:m_Shortcuts) {
			createButtons(sl, sc);
		}
		final Button b = UWKit.newButton("<html><i>New Shortcut</i></html>");
		sl.add(b,BUTTON_SIZE);
		b.addActionListener(new ActionListener() {
			@Override
			public void onAction() {
				// Limit of 200 shortcuts.
				if (m_Shortcuts.size()>=200) {
					UWKit.showErrorDialog("Too Many Shortcuts","<b>You can have maximum of 200 shortcuts.</b><br><br>",null,null,"OK", null);
					return;
				}
				m_Capture = true;
				m_CapturedKey = null;
				UWKit.showInformationDialog("Set Shortcut","<b>Press a Keybaord Key or Joystick Button to define a shortcut key,</b><br><br>or click Cancel",null,null,"Cancel",null);
				// Checked right after the dialog call returns; it is non-null only if
				// dispatchShortcutEvent captured a key by then.
				if (m_CapturedKey == null) {
					return;
				} else {
					if (m_ShortcutsMap.containsKey(m_CapturedKey)) {
						// Conflict
						UWKit.showErrorDialog("Shortcut Conflict","<b>The shortcut you have selected, '"+m_CapturedKey+"', is already in use.</b><br><br>You must delete the previous usage before you can continue.",null,null,"OK", null);
						return;
					} else {
						// The button is removed and re-added after the new row so it stays last.
						sl.remove(b);
						UWKit.newButton("New Shortcut");
						// New entries start with the "Undefined" action until a combo choice
						// replaces it.
						ShortcutEntry shortcut = new ShortcutEntry(m_CapturedKey,"Undefined");
						m_Shortcuts.add(shortcut);
						m_ShortcutsMap.put(shortcut.m_KeyName,shortcut);
						createButtons(sl,shortcut);
						sl.add(b, BUTTON_SIZE);
					}
				}
			}
		});

		return l;
	}
}
