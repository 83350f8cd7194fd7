/*
 * Hook that receives the compiler; an extension processes G-codes through the compiler's
 * callbacks.
 */
package com.obladex.gcode;

public 
interface GCodeCompilerExtension {
	void processGcodes( GCodeCompiler compiler );
}
