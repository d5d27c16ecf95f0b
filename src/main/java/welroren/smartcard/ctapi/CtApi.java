/*
 * Java front end to a native CT-API library. createCtApi keeps one instance per library path in a
 * synchronized map. Building that instance calls initLib, and the returned index is stored and
 * passed to every native init, data and close call. unloadAllLibs unloads each cached library and
 * then empties the map.
 */
package welroren.smartcard.ctapi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import seltato.LibraryCheck;

public class CtApi {
    
    private static Map<String, CtApi> ctApiMap = Collections.synchronizedMap(new HashMap<String, CtApi>());
    private int libParamIndex;
       
    // Java wrapper for the native functions
    
    public static CtApi createCtApi(String libpath)
    {
        new LibraryCheck(); // instantiated for its side effect
        CtApi ctApi = ctApiMap.get(libpath); 
        // The library is loaded only on a miss. A later call with the same path returns the same
        // instance without calling initLib again.
        if(null == ctApi)
        {
            ctApi = new CtApi(libpath);
            ctApiMap.put(libpath, ctApi);
        }
        return ctApi;
    }
    
    private CtApi(String libpath)
    {
        libParamIndex = initLib(libpath);
    }
    
    /**
     * Loads no library and leaves libParamIndex at its default of 0.
     */
    protected CtApi()
    {
        new LibraryCheck(); // instantiated for its side effect
    }   
    
    private native int initLib(String libpath);
    
    private native int init(int libIndex, int ctn, int pn);
    public int init(int ctn, int pn)
    {
        // The public wrappers only put the stored library index in front of the caller's
        // arguments.
        return init(libParamIndex, ctn, pn);
    }
    
    private native int data(int libIndex, int ctn, byte dad, byte sad, int lenc, byte []cmdReq, int lenr, byte []cmdRes) throws IOException;
    public int data(int ctn, byte dad, byte sad, int lenc, byte cmdReq[], int lenr, byte cmdRes[]) throws IOException
    {
        return data(libParamIndex, ctn, dad, sad, lenc, cmdReq, lenr, cmdRes);
    }
    
    // native CT_close function
    private native int close(int libIndex, int ctn) throws IOException;
    public int close(int ctn) throws IOException
    {
        return close(libParamIndex, ctn);
    }
    
    private native void unloadLib(int libIndex);
    
    private void unloadLib() {
        unloadLib(libParamIndex);

    }
    
    public static void unloadAllLibs() 
    {
        new LibraryCheck(); // instantiated for its side effect
        // Instances are removed from ctApiMap, so createCtApi loads the library again afterwards.
        ctApiMap.values().forEach(CtApi::unloadLib);
        ctApiMap.clear();
    }
    
}
