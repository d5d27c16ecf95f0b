package seltato;

import java.io.DataInput;

/**
 * Binary input that can be read at any position: the reads of {@link DataInput} from the current
 * position, which can be moved.
 */
public interface SeekableInput extends DataInput {

    /** Moves the current position; 0 is the start of the input. */
    void seek(long position);

    long getPosition();

    /** The number of bytes of the input. */
    long getLength();
}
