package seltato;

/**
 * Reads JBIG2 files with the image reader the runtime has for them.
 */
public class Jbig2Reader extends ImageDataReader {
}
