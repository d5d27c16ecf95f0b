/*
 * Adds no methods; it is TlsSessionCacheHolder under another name.
 */
package seltato;

public interface SessionListener extends TlsSessionCacheHolder {
	
}
