package seltato;

/**
 * The RC4 stream cipher of the PDF standard security handler. Each instance keeps its key stream
 * state, so consecutive calls continue the stream.
 */
public class Rc4Cipher
{
    private final int[] state = new int[256];

    private int x;

    private int y;

    public Rc4Cipher ( byte[] key )
    {
        for ( int i = 0; i < 256; i++ )
        {
            state[i] = i;
        }
        int j = 0;
        for ( int i = 0; i < 256; i++ )
        {
            // Key scheduling: the key repeats over the 256 slots, and its bytes are masked to
            // 0..255. An empty key makes i % key.length throw ArithmeticException.
            j = ( j + state[i] + ( key[i % key.length] & 0xFF ) ) & 0xFF;
            final int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
    }

    /**
     * Encrypts or decrypts the input; both are the same operation.
     */
    public byte[] process ( byte[] input )
    {
        final byte[] output = new byte[input.length];
        for ( int i = 0; i < input.length; i++ )
        {
            // x and y stay in the fields, so a second call continues the key stream rather than
            // restarting it.
            x = ( x + 1 ) & 0xFF;
            y = ( y + state[x] ) & 0xFF;
            final int t = state[x];
            state[x] = state[y];
            state[y] = t;
            output[i] = ( byte ) ( input[i] ^ state[( state[x] + state[y] ) & 0xFF] );
        }
        return output;
    }
}
