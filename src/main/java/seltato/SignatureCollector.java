package seltato;

import java.util.List;

/**
 * Interface which must be implemented by signers which support a series of signature
 * calls and must accumulate the signatures. 
 */
public interface SignatureCollector {
    
    
    /**
     * Reset the collector, for instance by deleting current collected signatures.
     */
    public void reset();
    
    
    /**
     * Add signatures to the existing collection of signatures.
     * 
     * @param sigs The signatures.
     */
    public void addSignatures(List<DocumentData> sigs);
    
    
}
