package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoder for LZW-compressed data with optional horizontal predictor.
 * Truncated LZW data is treated as end of data.
 */
public class LzwDecoder {

  /**
   * predictor 2 enables horizontal differencing over rows x columns pixels of bytesPerPixel bytes
   * each.
   */
  public LzwDecoder( int columns, int rows, int predictor, int bytesPerPixel ) {
    this.columns = columns;
    this.rows = rows;
    this.predictor = predictor;
    this.bytesPerPixel = bytesPerPixel;
  }

  /**
   * Method to decode LZW-compressed data.
   * 
   * @param data
   *          The compressed data.
   * @param uncompData
   *          Array for the uncompressed data.
   */
  public void decodeBytes(final byte[] data, final byte[] uncompData) {
    // With null input or buffer, nothing is decoded and uncompData stays untouched.
    if ( data == null || uncompData == null ) {
      return;
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(uncompData.length);
    
    try {
    	decodeStream(data, baos);
    } catch (final IOException e) {
    	Logger.logExceptionWithMessage(e, "error decoding lzw compressed data");
    	return;
    }
    final byte[] decompressed = baos.toByteArray();
    // Output longer than uncompData is cut off; shorter output leaves the rest of the buffer
    // unchanged.
    System.arraycopy( decompressed, 0, uncompData, 0, Math.min(decompressed.length, uncompData.length) );

    // Horizontal Predictor Differencing
    if ( predictor == 2 ) {
      int count;
      for ( int j = 0; j < rows; j++ ) {
        // The first pixel of each row is kept; each following byte adds the byte one pixel to the
        // left, wrapping modulo 256. Example: 3 bytes per pixel and 10 columns start row 1 at 3 *
        // (10 + 1) = 33.
        count = bytesPerPixel * ( j * columns + 1 );
        for ( int i = bytesPerPixel; i < columns * bytesPerPixel; i++ ) {
          uncompData[ count ] += uncompData[ count - bytesPerPixel ];
          count++;
        }
      }
    }
  }

  /* Private fields/methods and constants ------------------------------- */

  private byte[][] dictionary;

  private byte[] input;

  private int position;

  private int previousCode;

  private int nextCode;

  private int bitCount;

  private int codeWidth;

  private int columns;

  private int rows;

  private int predictor;

  private int bytesPerPixel;

  private static final int CLEAR_TABLE = 256;

  private static final int EOD_CODE = 257;

  private final int[] maskTable = { 511, 1023, 2047, 4095 };

  /**
   * Method to decode LZW-compressed data.
   * 
   * @param data
   *          The compressed data.
   * @param output
   *          Stream receiving the uncompressed data.
   */
  public void decodeStream(final byte[] data, final OutputStream output) throws IOException {
	  
    int oldCode = 0, code;
  	
    initDictionary();
    position = 0;
    bitCount = 0;
    previousCode = 0;
    input = data;

    // Decoding ends at the end of the input or at code 257.
    while ( ( position < input.length ) &&
            ( ( code = readCode() ) != EOD_CODE ) ) {
      if ( code == CLEAR_TABLE ) {
        initDictionary();
        if ( ( code = readCode() ) == EOD_CODE )
          break;
        output.write( dictionary[ code ] );
      }
      else {
        if ( code < nextCode ) { // code is in table
          output.write( dictionary[ code ] );
          final byte[] decodeBuffer = dictionary[ code ];
          final byte[] oldBuf = dictionary[ oldCode ];
          final int oldBufLen = oldBuf.length;
          final byte[] newOldBuf = new byte[ oldBufLen + 1 ];
          System.arraycopy( oldBuf, 0, newOldBuf, 0, oldBufLen );
          newOldBuf[ oldBufLen ] = decodeBuffer[ 0 ];
          dictionary[ nextCode++ ] = newOldBuf;
        }
        else { // code is not in table
          // The code was not yet defined: the new entry is the previous string plus its own first
          // byte, and it is written out.
          final byte[] oldBuf = dictionary[ oldCode ];
          final int oldBufLen = oldBuf.length;
          final byte[] newOldBuf = new byte[ oldBufLen + 1 ];
          System.arraycopy( oldBuf, 0, newOldBuf, 0, oldBufLen );
          newOldBuf[ oldBufLen ] = oldBuf[ 0 ];
          output.write( newOldBuf );
          dictionary[ nextCode++ ] = newOldBuf;
        }
        increaseCodeWidth();
      }
      oldCode = code;
    }

  }

  /**
   * Initializes the dictionary containing the 256 single-character values plus
   * the two control characters.
   */
  private final void initDictionary() {
    // 4096 slots cover the 12-bit maximum; 256 and 257 stay empty as control codes.
    dictionary = new byte[ 4096 ][];
    for ( int i = 0; i < 256; i++ ) {
      dictionary[ i ] = new byte[ 1 ];
      dictionary[ i ][ 0 ] = (byte) i;
    }
    nextCode = 258;
    codeWidth = 9;
  }

  /** Reads the next code from the input bit stream. */
  private final int readCode() {
    int result;
    try {
      // One or two input bytes are shifted in until at least codeWidth bits are available. Reading
      // past the input yields the end code, which treats truncated data as the end.
      previousCode = ( previousCode << 8 ) | ( input[ position++ ] & 0xff );
      bitCount += 8;

      if ( bitCount < codeWidth ) {
        previousCode = ( previousCode << 8 ) | ( input[ position++ ] & 0xff );
        bitCount += 8;
      }
      result = ( previousCode >> ( bitCount - codeWidth ) ) &
               maskTable[ codeWidth - 9 ];
      bitCount -= codeWidth;
    }
    catch ( final ArrayIndexOutOfBoundsException e ) {
      result = EOD_CODE;
    }
    return result;
  }

  /** Increases the code width when the number of dictionary entries grows. */
  private final void increaseCodeWidth() {
    // The width grows when nextCode reaches 511, 1023 or 2047, one code before the next power of
    // two.
    if ( nextCode == maskTable[ 0 ] )
      codeWidth = 10;
    else if ( nextCode == maskTable[ 1 ] )
      codeWidth = 11;
    else if ( nextCode == maskTable[ 2 ] )
      codeWidth = 12;
  }

}
