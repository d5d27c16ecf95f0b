/*
 * Static helpers for file paths and the process environment. When the class loads, it detects the
 * operating system from os.name. On Windows, Linux or Mac it then captures the environment once by
 * running the platform shell command and parsing its NAME=value lines into a map, which getEnv and
 * expandPath read. Most other methods only inspect path strings for extensions, suffixes, file
 * names, lengths and Windows characters, while collectSourceNames walks a folder tree for Java
 * source names.
 */
package seltato;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class PathUtils
{
    /**
     * At most one of the three flags is set; on any other system all of them stay false and the
     * environment map stays empty.
     */
    private static boolean isWindows;
    private static boolean isLinux;
    private static boolean isMac;
    /**
     * Filled once during class initialization; Windows keys are stored upper-cased so that getEnv
     * can look them up regardless of case.
     */
    private static HashMap<String,String> envVars = new HashMap<String,String>();

    static {
        String osName = System.getProperty( "os.name" );
        if( osName.startsWith( "Windows" )) {
            PathUtils.isWindows = true;
        }
        else if( osName.startsWith( "Mac" )) {
            PathUtils.isMac = true;
        } 
        else if( osName.startsWith( "Linux" )) {
            PathUtils.isLinux = true;
        }
        try {
            loadEnvironment();
        }
        catch( Exception e ) {
            // A failure to start or read the shell is only logged and leaves the map empty, so
            // getEnv then returns an empty string for every name.
            Logger.logException( e, "Could not read the environment map" );
        }

    }
    
    private static void loadEnvironment() throws IOException 
    {
        Process proc;
        if( isLinux ) {
            proc = Runtime.getRuntime().exec( "sh -c env" );
        }
        else if( isMac ) {
            proc = Runtime.getRuntime().exec( "sh -c env" );
        }
        else if( isWindows ) {
            proc = Runtime.getRuntime().exec( "cmd.exe /c set" );
        }
        else {
            return;
        }
        InputStreamReader isr = new InputStreamReader( proc.getInputStream() );
        BufferedReader br = new BufferedReader( isr );
        String line;
        // Lines with no '=' or with nothing after the name are skipped; the loop ends when
        // readLine returns null.
        do {
            line = br.readLine();
            if( line == null ) 
                continue;
           
            StringTokenizer st = new StringTokenizer( line, "=" );
            if( !st.hasMoreTokens() ) 
                continue;
            String key = st.nextToken();
            
            if( !st.hasMoreTokens() ) 
                continue;
            String value = st.nextToken();

            if( isWindows) {
                envVars.put( key.toUpperCase(), value );
            }
            else {
                envVars.put( key, value );
            }
        } while( line != null );
    }

    public static String getEnv( String name )
    {
        String value;
        if( isWindows ) {
            value = envVars.get( name.toUpperCase() );
        }
        else {
            value = envVars.get( name );
        }
        // Unknown names yield an empty string, never null, so expandPath substitutes nothing for
        // them.
        return value != null ? value : "";
    }
    
    public static boolean isRelativePath( String path )
    {
        if( path == null ) {
            return false;
        }
        // Only the path string is tested: the file need not exist, and absoluteness follows the
        // running platform's rules.
        File file = new File( path );
        return !file.isAbsolute();
    }
    
    public static boolean hasScriptExtension( String path )
    {
        return endsWithAnySuffix(path, ".php", ".pl", ".cgi", ".pm", ".py", ".rb");
    }

    public static boolean hasExtension( String path )
    {
        if( null == path ) 
            return false;
        String ext = getExtension( path );
        return( StringUtils.isNotEmpty( ext ));
    }

    /**
     * allowedExtensions is a comma- or semicolon-separated list whose entries are trimmed, may
     * carry a leading dot and are compared ignoring case; e.g. 'txt, .pdf;doc' with 'a.PDF' splits
     * into txt, pdf and doc, and matches pdf.
     */
    public static boolean endsWithExtension( String path, 
                                             String allowedExtensions )
    {
        if( null == path || null == allowedExtensions ) 
            return false;
        String ext = getExtension( path );
        if( ext == null ) {
            return( false );
        }
        ext = ext.substring( 1 ); // remove dot
        int nExtensions = allowedExtensions.length();
        for( int n=0, i=0; i < nExtensions; i++ ) 
        {
            char c = allowedExtensions.charAt( i);
            boolean isSep = c == ',' || c == ';';
            if( isSep || i == nExtensions - 1 ) 
            {
                String allowedExt;
                if( isSep ) {
                    allowedExt = StringUtils.trim(allowedExtensions.substring( n, i ));
                }
                else {
                    allowedExt = StringUtils.trim(allowedExtensions.substring( n ));
                }
                if( allowedExt.startsWith( "." ) ) {
                    allowedExt = allowedExt.substring( 1 );
                }
                if( allowedExt.equalsIgnoreCase( ext )) {
                    return true;
                }
                n = i+1;
            }
        }
        return false;
    }    

    /** 
     * check if the file ends with one of these suffixes 
     * @param path file to be checked
     * @param extensions suffixes to be searched for
     * @return true if at least one of the suffixes is found 
     */
    public static boolean endsWithAnySuffix( String path, 
                                             String... extensions )
    {
        // Both the path and the suffixes are lowercased, so '.PHP' matches '.php'; empty suffixes
        // are skipped, and an empty path or a null array gives false.
        if( StringUtils.isEmpty( path ) || extensions == null ) 
            return( false );

        path = path.toLowerCase();
        for( String ext : extensions ) {
            if( !StringUtils.isEmpty( ext ) && path.endsWith( ext.toLowerCase() )) {
                return true;
            }
        }
        return false;
    }
    
    public static String getFileName( String path )
    {
        if( path != null ) 
        {
            // posSep keeps the index of the last slash or backslash. A trailing separator yields
            // an empty name, e.g. 'dir/sub/' gives '' and 'dir\a.txt' gives 'a.txt'.
            int posSep = 0;
            int len = path.length();
            for( int i = 0; i < len; i++ ) 
            {
                byte cChar = (byte)path.charAt( i );
                if( cChar == '/' || cChar == '\\' ) {
                    posSep = i;
                }
            }
            if( posSep > 0 ) {
                if( posSep < len-1 ) {
                    path = path.substring( posSep+1 );
                }
                else {
                    path = "";
                }
            }
            return( path );
        }
        return null;
    }
    
    public static String getExtension( String path ) 
    {
        if( path == null ) 
            return null;
        // Scans backward over letters and digits only. A dot ends the scan and returns the
        // extension including the dot, and any other character means there is none, e.g.
        // 'a/b.tar.gz' gives '.gz', 'b.t-x' and 'a.b/c' give null, and 'b.' gives '.'.
        for( int i = path.length()-1; i >= 0; i-- ) 
        {
            char ch = path.charAt( i );
            if( Character.isLetter( ch ) || Character.isDigit( ch )) {
                continue;
            }
            if( ch == '.' )
            {
                return( path.substring( i));
            }
            break;
        }
        return( null );
    }
    
    public static String getExtensionOrNull(String root, boolean includingDot)
    {
        String ext = getExtension(root);
        if(!includingDot && ext != null) {
            return ext.substring( 1 );
        }
        return ext;
    }

    public static String stripFileName(String root)
    {
        if(root == null) {
            return null;
        }
        String ext = getExtension(root);
        if(ext == null){
            return root;
        }
        // Because ext is a suffix of root, lastIndexOf finds that final occurrence, e.g.
        // 'dir/report.pdf' gives 'dir/report'.
        int extPos = root.lastIndexOf(ext);
        // A name that is only an extension, such as '.bashrc' or 'dir/.bashrc', is returned whole.
        if(extPos == 0) {
            return root;
        }
        if(root.charAt(extPos-1) == '/' || root.charAt(extPos-1) == '\\') {
            return root;
        }
        return root.substring(0,extPos);
    }
    
    public static String getExtensionOrDefault(String path, String extension) 
    {
        if( null == path ) 
        {
            return null;
        }
        // Unlike getExtension, this takes everything after the last dot with no character check
        // and without the dot, e.g. 'a.tar.gz' gives 'gz'; a path without any dot gets the given
        // default.
        int posDot = path.lastIndexOf( '.' );
        if( posDot < 0 ) {
            return extension;
        }
        return path.substring( posDot+1 );
    }

    public static String replaceExtension( String path, 
                                           String extension )
    {
        if( null == path || null == extension ) 
            return path;

        int posDot = path.lastIndexOf( '.' );
        // A dot before the last slash or backslash belongs to a folder, so the extension is
        // appended instead, e.g. 'dir.x/file' with 'txt' gives 'dir.x/file.txt', while 'a.doc'
        // gives 'a.txt'. The extension must be non-empty and may carry its own dot.
        if( posDot < 0 || posDot < Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) ) ) {
            return path + (extension.charAt(0) == '.' ? extension : "." + extension);
        }
        return path.substring( 0, posDot ) + (extension.charAt(0) == '.' ? extension : "." + extension); 
    }
    
    /**
     * Appends each offending character followed by a space to sb and returns true only when none
     * was found; on any system other than Windows it returns true without checking.
     */
    public static boolean findInvalidWindowsChars( String value, 
                                                   StringBuilder sb ) 
    {
        if( sb == null ) {
            sb = new StringBuilder();
        }
        if( !System.getProperty( "os.name" ).startsWith( "Windows"  ) ) {
            return( true );
        }
        if( value.contains( "<" )) { // less than
            sb.append( "< " );
        }
        if( value.contains( ">" )) { // greater than
            sb.append( "> " );
        }
        if( value.contains( "?" )) { // question mark
            sb.append( "? " );
        }
        if( value.contains( "\"" )) { // double quotation mark
            sb.append( "\" " );
        }
        // In an absolute path a colon may appear only up to index 2, for a drive letter, e.g.
        // 'C:\a' passes but 'C:\a:b' is flagged; a relative path may contain no colon at all.
        if( PathUtils.isRelativePath( value )) {
            if( value.contains( ":" )) { // colon
                sb.append( ": " );
            }
        }
        else if( value.lastIndexOf( ':' ) > 2 ) {
            sb.append( ": " );
        }
        if( value.contains( "|" )) { // vertical bar
            sb.append( "| " );
        }
        if( value.contains( "*" )) { // asterisk
            sb.append( "* " );
        }
        if( value.contains( " \u0080" )) { // 0x80
            sb.append( "\u0080 " );
        }
        if( value.contains( "&" )) { // ampersand
            sb.append( "& " );
        }
        if( value.contains( "@" )) { // at sign
            sb.append( "@ " );
        }
        return( sb.length() <= 0 );
    }
    
    public static boolean isValidFileNameLength( String fileName )
    {
        if( fileName == null ) 
            return false;
        File newFile = new File(fileName);
        // Only the last path component is limited, to at most 254 characters; the folders in front
        // of it are not counted.
        return newFile.getName().length() < 255;
    }

    public static String expandPath( String path )
    {
        // A null or empty path is returned unchanged.
        String[] list = splitPath( path );
        int nItems = null == list ? 0 : list.length;
        if( nItems == 0 ) {
            return( path );
        }
        String sep = FileSystems.getDefault().getSeparator();
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < nItems; i++ ) 
        {
            // Items such as '$HOME' or '%APPDATA%' are replaced by the captured variable, or by
            // nothing when it is unknown; e.g. '$HOME/docs' with HOME=/home/u becomes
            // '/home/u/docs' on a slash-separated system.
            if( list[i].startsWith( "$" )) {
                sb.append( getEnv( list[i].substring( 1 )));
            }
            else if( list[i].startsWith( "%" ) && list[i].endsWith( "%" )) {
                sb.append( getEnv( list[i].substring( 1, list[i].length()-1 )));
            }
            else {
                sb.append( list[i] );
            }
            if( i+1 < nItems && list[i] != sep ) {
                sb.append( sep );
            }
        }
        return( sb.toString());
    }
    
    /**
     * Splits on both the platform separator and '/', so Windows paths may mix separators. A
     * leading separator becomes its own item, doubled separators produce an empty item, and no
     * empty item follows a trailing separator, e.g. '/usr/lib' gives '/', 'usr', 'lib'.
     */
    private static String[] splitPath( String path )
    {
        int pathLen = null == path ? 0 : path.length();
        if( pathLen == 0 ) {
            return( null );
        }
        List<String> list = new ArrayList<String>();
        String sep = FileSystems.getDefault().getSeparator();
        int pos1 = path.indexOf( sep );
        int pos2 = path.indexOf( '/' );
        int posStart = -1;
        // posEnd is the nearer of the two separator hits, or the only one found, or -1 when there
        // is neither.
        int posEnd = pos1 >= 0 && pos2 >= 0 ? Math.min( pos1, pos2 ) : Math.max( pos1, pos2 );
        while( posEnd >= 0 ) 
        {
            list.add( posEnd == 0 ? sep : path.substring( posStart+1, posEnd ));
            posStart = posEnd;
            if( posEnd+1 < pathLen ) {
                pos1 = path.indexOf( sep, posEnd+1 );
                pos2 = path.indexOf( '/', posEnd+1 );
                posEnd = pos1 >= 0 && pos2 >= 0 ? Math.min( pos1, pos2 ) : Math.max( pos1, pos2 );
            }
            else {
                posEnd = -1;
            }
        }
        if( posStart+1 < pathLen ) {
            list.add( path.substring( posStart+1 ));
        }
        String[] arr = new String[list.size()];
        return( list.toArray( arr ));
    }

    public static String insertBeforeExtension( String path, String toInsert )
    {
        String ext = getExtension( path );
        // For example, 'dir/a.pdf' with '_v2' gives 'dir/a_v2.pdf'; when there is no extension,
        // toInsert is simply appended.
        return( stripFileName( path ) + toInsert + (null == ext ? "" : ext));
    }

    public static boolean isPkcs7File( String fileName )
    {
        // check filename
        return endsWithAnySuffix(fileName,".pkcs7",".p7",".p7s",".p7m",".pk7",".cms",".ads");
    }

    /**
     * The first call passes a folder and null names; the folder gets a trailing slash and becomes
     * the root. Recursive calls pass the shared map and a subfolder.
     */
    public static Map<String,String> collectSourceNames( String folder, 
                                                         File file, 
                                                         HashMap<String,String> names )
    {
        if( null == names ) {
            folder = StringUtils.appendIfMissing( folder, "/" );
            names = new HashMap<String,String>();
            file = new File( folder );
        }
        // An unreadable folder or a plain file gives a null listing and adds nothing.
        File[] files = file.listFiles();
        if( null != files ) 
        {
            for( File f : files ) {
                if( f.isDirectory() ) {
                    collectSourceNames( null, f, names );
                }
                else
                {
                    String fileName = f.getName();
                    int pos = fileName.indexOf( ".java" );
                    // Keys are the upper-cased name before '.java' and values are the name as
                    // found, e.g. 'Foo.java' stores FOO to Foo. Names starting with '.java' are
                    // skipped, and a name found in two folders keeps only one entry.
                    if( pos > 0 ) {
                        fileName = fileName.substring( 0, pos );
                        names.put( fileName.toUpperCase(), fileName );
                    }
                }
            }
        }
        return( names );
    }
}
