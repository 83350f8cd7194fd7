package com.obladex.uwk.widgets;

/**
 * Each callback passes the Widget whose keyboard focus changed, so one listener can serve several
 * fields.
 */
public interface FocusListener {
	
	/**
     * The widget lost the keyboard focus.
     *
     * @param c the widget
     */
    void focusLost(Widget c);
    
    /**
     * The widget gained the keyboard focus.
     *
     * @param c the widget
     */
    void focusGained(Widget c);

}
