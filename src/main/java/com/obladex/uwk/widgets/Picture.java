/*
 * Declares a widget type with no members beyond Widget, built by createPicture.
 */
package com.obladex.uwk.widgets;

public interface Picture extends Widget {
}
