package com.obladex.uwk;

/** 
 * The Observer interface ...
 */ 
public interface Observer
{
	/** 
	 *  Method called by an observed object every time
	 *  its value changes. 
	 */ 
	void valueChanged(Observable observed);
}
