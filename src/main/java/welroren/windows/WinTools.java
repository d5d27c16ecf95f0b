package welroren.windows;

import java.io.IOException;

import seltato.Initializer;

/**
 * Utilities for interacting with the windows operating system
 */
@SuppressWarnings("unused")
public class WinTools
{
    /**
     * Shared by all instances. Once any constructor has loaded a library, later constructors skip
     * loading, whatever path they are given.
     */
    private static boolean dllLoaded = false;

    /**
     * Load the dynamic link library from the given path
     *
     * @param dllPath path to the dynamic link library
     * @throws IOException if the library cannot be loaded
     */
    public WinTools(String dllPath) throws IOException
    {
        // instance is only created for its initialization side effects
        new Initializer();

        // The flag is set only after a successful load. A failed attempt leaves it false, so the
        // next constructor tries again.
        if (!dllLoaded) {
            try {
                // System.load expects an absolute file name. A relative name or a missing file
                // fails with UnsatisfiedLinkError, which is caught below.
                System.load(dllPath);
                // Reached only when System.load returned normally. The native methods of this
                // class can be called only after a library providing them has been loaded.
                dllLoaded = true;
            } catch (ThreadDeath td) {
                // ThreadDeath is passed through unchanged so that stopping the thread is not
                // turned into an IOException.
                throw td;
            } catch (Throwable x) {
                // Every other failure becomes an IOException, including UnsatisfiedLinkError,
                // SecurityException and a null path. It keeps only the text of the original
                // throwable.
                throw new IOException("Cannot load DLL: " + x);
            }
        }
    }

    /**
     * Registry Root Key {@code HKEY_CLASSES_ROOT}
     */
    public static final long HKEY_CLASSES_ROOT = 0x80000000;
    /**
     * Registry Root Key {@code HKEY_CURRENT_USER}
     */
    public static final long HKEY_CURRENT_USER = 0x80000001;
    /**
     * Registry Root Key {@code HKEY_LOCAL_MACHINE}
     */
    public static final long HKEY_LOCAL_MACHINE = 0x80000002;
    /**
     * Registry Root Key {@code HKEY_USERS}
     */
    public static final long HKEY_USERS = 0x80000003;
    /**
     * Registry Root Key {@code HKEY_PERFORMANCE_DATA}
     */
    public static final long HKEY_PERFORMANCE_DATA = 0x80000004;
    /**
     * Registry Root Key {@code HKEY_CURRENT_CONFIG}
     */
    public static final long HKEY_CURRENT_CONFIG = 0x80000005;
    /**
     * Registry Root Key {@code HKEY_DYN_DATA}
     */
    public static final long HKEY_DYN_DATA = 0x80000006;
    /**
     * Registry access rights: Required to query the values of a registry key
     */
    public static final long KEY_QUERY_VALUE = 0x01;
    /**
     * Registry access rights: Required to create, delete, or set a registry value
     */
    public static final long KEY_SET_VALUE = 0x02;
    /**
     * Registry access rights: Required to create a subkey of a registry key
     */
    public static final long KEY_CREATE_SUB_KEY = 0x04;
    /**
     * Registry access rights: Required to enumerate the subkeys of a registry key
     */
    public static final long KEY_ENUMERATE_SUB_KEYS = 0x08;
    /**
     * Registry access rights: Required to request change notifications for a registry key or for subkeys of a registry
     * key
     */
    public static final long KEY_NOTIFY = 0x10;
    /**
     * Registry access rights: Reserved for system use
     */
    public static final long KEY_CREATE_LINK = 0x20;

    /**
     * Open a windows registry key
     *
     * @param key a predefined HKEY value
     * @param subKeyName name of the subkey to open
     * @param sam desired security access
     * @return handle to the opened key
     */
    public native long regOpenKeyEx(long key, String subKeyName, long sam) throws IOException;

    /**
     * Close a windows registry key
     *
     * @param key handle of the key to close
     */
    public native void regCloseKey(long key) throws IOException;

    /**
     * Recall a string value from the registry
     *
     * @param key opened key to be used as the root for the given subkey
     * @param value name of the value
     * @return content of the value
     */
    public native String regQueryValueEx(long key, String value) throws IOException;

    /**
     * Open/create a windows registry key
     *
     * @param key a predefined HKEY value used as root for subkeyName
     * @param subKeyName name of the subkey to open/create
     * @param className class of the key
     * @param sam desired access rights
     * @return handle to the opened/created key
     */
    public native long regCreateKeyEx(long key, String subKeyName, String className, long sam) throws IOException;

    /**
     * Store a string value in the registry
     *
     * @param key opened key to be used as the root for the given subkey
     * @param value name of the value
     * @param data content of the value
     */
    public native void regSetValueEx(long key, String value, String data) throws IOException;

    /**
     * Enumerate a single subkey per call.
     *
     * @param key opened key to be used as the root for the given subkey
     * @param index index of the next subkey
     * @return name of the subkey
     */
    public native String regEnumKeyEx(long key, long index) throws IOException;

    /**
     * Delete the given subkey.
     *
     * @param key opened key to be used as the root for the given subkey
     * @param subKey the name of the key to be deleted
     */
    public native void regDeleteKey(long key, String subKey) throws IOException;

    /**
     * Query an environment variable
     *
     * @param name environment variable to lookup
     * @return content of the environment variable
     */
    public native String getEnv(String name);

}
