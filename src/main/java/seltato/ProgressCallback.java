/*
 * Declares a callback that receives a progress number through reportProgress.
 */
package seltato;

public interface ProgressCallback {
    
    public void reportProgress(int no);
    
}
