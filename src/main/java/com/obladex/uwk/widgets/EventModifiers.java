package com.obladex.uwk.widgets;

/**
 * The mask bits as defined in java.awt.event.InputEvent to be used with ActionListeners.
 */
public class EventModifiers {
	
	/**
	 * The Shift key modifier constant. LEFT_SHIFT, RIGHT_SHIFT
	 */
	public static final int SHIFT_BUTTON = 1;
    
	/**
	 * The Control key modifier constant. LEFT_CTRL, RIGHT_CTRL
	 */
	public static final int CTRL_BUTTON = 2;
	
	/**
     * The Meta key modifier constant.
     */
	public static final int META_BUTTON = 4;
	
    /**
     * The Alt key modifier constant.
     */
	public static final int ALT_BUTTON = 8;

	/**
	 * The AltGraph key modifier constant.
	 */
	public static final int ALT_GRAPH_BUTTON = 32;

    /**
     * The bit mask for all possible modifiers.
     */
	public static final int MASK = (SHIFT_BUTTON | CTRL_BUTTON | META_BUTTON
											| ALT_BUTTON | ALT_GRAPH_BUTTON);

}
