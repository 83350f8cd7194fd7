/*
 * Declares the callback that receives the path chosen in WidgetFactory.showFileDialog.
 */
package com.obladex.uwk.widgets;

public interface FileDialogCallback {

	void onFileSelected(String path);
}
