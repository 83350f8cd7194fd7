/*
 * Declares an empty type that WidgetFactory.createImage returns and Canvas.Graphics.drawImage
 * draws.
 */
package com.obladex.uwk.widgets;

public interface Image {
}
