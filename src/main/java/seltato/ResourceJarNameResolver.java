/*
 * Resolves the resource jar name by calling the inherited one-argument lookup with true.
 */
package seltato;

import java.io.IOException;

public class ResourceJarNameResolver extends ServerOptions {
    
    @Override
    public String getResourceJarName() throws IOException {
        return getResourceJarName( true );
    }
}
