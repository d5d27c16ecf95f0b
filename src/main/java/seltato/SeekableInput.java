package seltato;

import java.io.DataInput;

/**
 * Input of binary data that can be read from any position, such as an image file held in memory.
 */
public interface SeekableInput extends DataInput {

    /**
     * Moves to the position, counted in bytes from the start of the data.
     */
    void seek(long position);

    /**
     * @return the position of the next byte read
     */
    long getPosition();

    /**
     * @return the length of the data in bytes
     */
    long getLength();
}
