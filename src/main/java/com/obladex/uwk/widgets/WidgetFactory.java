/*
 * Declares the factory that builds the widgets in this package and provides the services around
 * them: image loading, a root widget, a text-field callback, event-thread scheduling, sound
 * feedback, file dialogs and message dialogs. Callers create widgets through the create methods,
 * nest them in layouts and hand the outermost one to setRootWidget, and realize is declared as a
 * separate step. Message dialogs come in confirm, error, information and warning kinds. Each kind
 * is overloaded for a String or a Variable message and takes a DialogCallback.
 */
package com.obladex.uwk.widgets;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.ResourceLoader;
import com.obladex.uwk.TextFieldCallback;
import com.obladex.uwk.Variable;

import java.io.File;

public interface WidgetFactory {
	
	public static final int UISIZE_STANDARD = 0;

	public static final int UISIZE_COMPACT = 1;

	public static final int UISIZE_MINIMAL = 2;
	
	void setTextFieldCallback(TextFieldCallback textFieldCallback);
	
	Image createImage(ResourceLoader resource, String string);

	/**
	 * It accepts any Widget despite the parameter name, so the root need not be a split layout.
	 */
	void setRootWidget(Widget splitLayout);

	OpenGLCanvas createOpenGLView();

	SplitLayout createSplitLayout(Widget topSplit, Widget rightSplit);

	Layout createLayout(boolean b, String stretch_alloc, String stretch_alloc2);

	Layout createScrollLayout();

	TabbedLayout createTabbedLayout();
	
	/**
	 * javac ignores warning names it does not recognise, so this suppression matters only to tools
	 * that know the name.
	 */
	@SuppressWarnings("TS_UNDECLARED")
	CardLayout createCardLayout();

	void realize();

	@SuppressWarnings("TS_UNDECLARED")
	ColorPicker createColorPicker();

	Button createButton(ResourceLoader rl, String string, String localize_property);

	@SuppressWarnings("TS_UNDECLARED")
	CheckBox createCheckBox(String abbreviated_string);

	Label createLabel(String string);

	/**
	 * The name is spelled craeteComboBox, and callers and implementations must use that exact
	 * spelling.
	 */
	ComboBox craeteComboBox(Object[] items);

	ToggleButton createToggleButton(ResourceLoader rl, String string,
									String localize_property);

	RadioButton createRadioButton(String string);

	TextField createTextField(String fn, double d, int dev, boolean b);

	Picture createPicture(ResourceLoader rl, String cp);

	SourceCodeEditor createSourceCodeEditor(boolean texts, File project);

	Canvas createCanvas(Canvas.OnPaintCallback c);

	void scheduleInEDT(int d, int i, Runnable r);

	void scheduleInEDT(Runnable runnable);

	void beep();

	void click();
	
	void showFileDialog(String title, boolean save, FileDialogCallback callback);
	
	void showConfirmDialog(String title, String message, String msgTypeOption, String yesOption,
								String cancelOption, DialogCallback callback);
	
	void showConfirmDialog(String title, Variable message, String msgTypeOption, String yesOption,
								String cancelOption, DialogCallback callback);
	
	void showErrorDialog(String title, String message, String msgTypeOption, String yesOption,
							String cancelOption, DialogCallback callback);
	
	void showErrorDialog(String title, Variable message, String msgTypeOption, String yesOption,
							String cancelOption, DialogCallback callback);
	
	void showInformationDialog(String title, Variable message, String msgTypeOption, String yesOption,
							String cancelOption, DialogCallback callback);
	
	void showInformationDialog(String title, String message, String msgTypeOption, String yesOption,
							String cancelOption, DialogCallback callback);
	
	void showWarningDialog(String title, String message, String msgTypeOption, String yesOption,
							String cancelOption, DialogCallback callback);
	
	void showWarningDialog(String title, Variable message, String msgTypeOption, String yesOption,
							String cancelOption, DialogCallback callback);
	
	/**
	 * It takes no dialog handle, so a caller cannot say which open dialog to close.
	 */
	void closeDialog();
}
