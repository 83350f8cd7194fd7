/*
 * Callbacks a G-code compiler offers extensions: word values, G and M code checks, warnings and
 * queued machine actions.
 */
package com.obladex.gcode;

public
interface GCodeCompiler {
	Double getWordValue( char word );
	Double peekWordValue( char word );
	boolean getMCode( double mCode );
	boolean getGCode( double gCode );
	void warning( String message );
	void addMachCode( Runnable runnable );
}
