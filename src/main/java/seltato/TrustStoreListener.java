package seltato;

/**
 * Marker interface.
 */
public interface TrustStoreListener {
  
}
