/*
 * Copies bundled plugin resources into com/obladex/builtin under an install directory, creating
 * that folder if absent and replacing files already there.
 */
package builtin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BuiltInPlugins {
	private static void updatePlugin( String dir, String name ) {
        try ( InputStream in = BuiltInPlugins.class.getResourceAsStream(name) ) {
            // Drops only the last extension, so RefAllHome.java.txt becomes RefAllHome.java; name
            // must contain a dot.
            Path path = Paths.get( dir + name.substring( 0, name.lastIndexOf(".") ) );
            // Deleting first lets Files.copy overwrite, since it fails when the target already
            // exists.
            Files.deleteIfExists( path );
            Files.copy( in, path );
        } catch ( IOException e ) { e.printStackTrace(); }
	}
	
	/**
	 * installDir is joined to the subfolder without a separator, so it must already end in one.
	 */
	public static void updateBuiltinPlugins( String installDir ) {
		System.out.println( "Installing built in plugins to '" + installDir + "'" );
		
		// Built in plugins are in package com.obladex.builtin
		String pluginDir = installDir + "com/obladex/builtin" + File.separator;
		
    	if ( ! new File( pluginDir ).exists() ) {
			if ( ! new File( pluginDir ).mkdirs() ) {
				System.err.println( "Could not create dir '" + pluginDir + "', aborting installation of built in macros" );
				return;
			}
		}

    	updatePlugin( pluginDir, "RefAllHome.java.txt" );
    	updatePlugin( pluginDir, "ZeroAll.txt.txt" );
	}	
}
