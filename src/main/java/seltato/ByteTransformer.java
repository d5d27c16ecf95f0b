package seltato;

/**
 * Transforms bytes into other bytes.
 */
public interface ByteTransformer {

   /**
    * Returns the transformed bytes. The signing type is given with each call, and failures surface
    * as StatusException.
    */
   byte[] apply(byte[] bytes, byte signingType) throws StatusException;

}
