/*
 * Holds a list of child ASN.1 objects and encodes them as a SEQUENCE (tag 16) or a SET (tag 17),
 * chosen by the sequence flag. A parsed instance reads children from its content bytes or from a
 * stream until the bytes consumed reach the declared length; a built instance starts empty and
 * grows through the element-access methods. On encoding, header length and content length are
 * always derived from the children's own encoded lengths, never from stored bytes. Set children
 * are written in ascending unsigned order of their encodings, while sequence children keep list
 * order.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all DER encoded ASN.1 objects containing sub-elements, such as
 * ASN.1 SET and SEQUENCE.
 */
public class Asn1Sequence extends AsnObject implements AsnEncodable, Iterable<AsnObject>
{
  /**
   * Child objects in encoding order; parseElements replaces the list, and the public mutators edit
   * it in place.
   */
  protected List<AsnObject> elements;

  /**
   * True writes tag 16 and plain braces; false writes tag 17, sorts children on output and prints
   * "{set".
   */
  protected boolean sequence;

  /**
   * setContent must run before parseElements, which reads the content field when no stream is set;
   * the whole byte array length is the expected total of the children.
   */
  public Asn1Sequence(byte[] contentBytes, boolean sequence)
      throws ParseException
  {
    setContent(contentBytes);
    this.sequence = sequence;
    parseElements(contentBytes.length);
  }

  /**
   * The stream is read directly, so exactly length bytes of children are consumed from it; any
   * bytes after that are left for the caller.
   */
  protected Asn1Sequence(InputStream asn, long length, boolean sequence)
      throws ParseException
  {
    setStream(asn);
    this.sequence = sequence;
    parseElements(length);
  }

  /**
   * Creates a container for a sequence of elements conforming to an ASN.1
   * sequence or set.
   */
  public Asn1Sequence(boolean sequence)
  {
    super();
    // A built sequence has no stored content; getContent and the length methods compute everything
    // from elements.
    content = null;
    elements = new ArrayList<>();
    this.sequence = sequence;
  }

  /**
   * Reads elements.
   *
   * @throws ParseException
   */
  private final void parseElements(long univLength)
      throws ParseException
  {
    // With neither stream nor content set, the list stays empty and the length check below is
    // skipped.
    elements = new ArrayList<>();
    InputStream asnStream;
    if (null == stream)
    {
      if (null == content)
      {
        return;
      }
      asnStream = new ByteArrayInputStream(content);
    }
    else
    {
      asnStream = stream;
    }
    // The counter reports bytes consumed since wrapping, so each child's size comes from how far
    // the parser advanced rather than from its header.
    CountingInputStream countingStream = new CountingInputStream(asnStream);
    long countedLength = 0;
    int recursion = 0;
    try
    {
      // A child that overruns the declared length ends the loop with countedLength larger than
      // univLength, which the check after the loop rejects.
      while (countedLength < univLength)
      {
        AsnObject aObject = Asn1Parser.parse(countingStream);
        countedLength = countingStream.getCount();

        elements.add(aObject);

        // Returning here skips both the length check and the clearing of content.
        if (aObject.hasIndefiniteLength())
        {
          // An element of indefinite length ends the parsing.
          return;
        }

        // Counts children parsed so far, so it names the failing child's index in the error
        // message and as the ParseException offset.
        recursion++;
      }
    }
    catch (IOException exc)
    {
      // Only logged; if the stream ended early, countedLength stays below univLength and the check
      // below still throws.
      Logger.logError("IOException occured when parsing ASNSequence");
    }
    catch (ParseException exc)
    {
      Logger.logError("DER decoder cannot parse the " + recursion + "th component of ASN sequence: " + exc.getMessage());
      throw new ParseException("DER decoder cannot parse the " + recursion + "th component of " +
                                   "ASN sequence: " + exc.getMessage(), recursion);
    }
    // Example: a declared length of 10 with children of 6 and 5 bytes gives a count of 11, so
    // parsing fails here.
    if (countedLength != univLength)
    {
      throw new ParseException("DER decoder found encoding error in ASN sequence length.", 0);
    }

    // The content bytes are no longer needed once the elements are parsed.
    content = null;
  }

  /**
   * Compares unsigned bytes up to the shorter length, for DER set ordering.
   *
   * @return Whether a is lower than b at the first differing byte.
   */
  protected static boolean isLessThan(byte[] a, byte[] b)
  {
    // Compares only the common prefix, so when one encoding is a prefix of the other the result is
    // false in both directions and the pair is not swapped.
    int minLen = a.length;
    if (b.length < minLen)
    {
      minLen = b.length;
    }
    for (int i = 0; i < minLen; i++)
    {
      // Masking with 0xff makes bytes unsigned; 0x80 compares as 128 and sorts after 0x01, where a
      // signed compare would treat it as -128.
      int aByte = (int) a[i] & 0xff;
      int bByte = (int) b[i] & 0xff;
      if (aByte != bByte)
      {
        if (aByte < bByte)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }

    // All compared bytes are equal.
    return false;
  }


  @Override
  public byte[] getContent()
  {
    // Content is re-encoded from the children on every call, so later element changes are
    // reflected.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      encodeContentTo(bos);
    }
    catch (IOException exc)
    {
      // Not possible for ByteArrayOutputStream.
      throw new IllegalStateException("IOException from BAOS in ASN sequence: " + exc.getMessage(), exc);
    }
    return bos.toByteArray();
  }

  public void encodeContentTo(OutputStream os)
      throws IOException
  {
    writeElements(os, true);
  }


  public void writeElements(OutputStream os, boolean checkOrder)
      throws IOException
  {
    int componentCount = elements.size();
    // Ordering applies only to sets and only when the caller asks for it; otherwise children are
    // streamed straight to os without buffering.
    boolean checkOrdering = checkOrder && (!sequence);
    if (checkOrdering)
    {
      // DER set components have to be written in sorted order of their encodings.
      byte[][] encodings = new byte[componentCount][];
      int encodingIndex = 0;
      for (AsnObject object : elements)
      {
        // Each child is fully encoded in memory because sorting needs the complete byte strings.
        byte[] encoding = object.getEncoded();
        encodings[encodingIndex++] = encoding;
      }

      boolean ordered = true;
      // Adjacent-swap passes repeat until a pass makes no swap. Example: encodings starting 0x31
      // and 0x02 are swapped, so the 0x02 one is written first. Only the written order changes;
      // the elements list keeps its order.
      while (ordered)
      {
        ordered = false;
        for (int componentIndex = 0; componentIndex < componentCount - 1; componentIndex++)
        {
          if (isLessThan(encodings[componentIndex + 1], encodings[componentIndex]))
          {
            // Reorder next adjacent component pair.
            byte[] swapByteArray = encodings[componentIndex + 1];
            encodings[componentIndex + 1] = encodings[componentIndex];
            encodings[componentIndex] = swapByteArray;
            ordered = true;
          }
        }
      }
      for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
      {
        os.write(encodings[componentIndex]);
      }
    }
    else
    {
      // List order is kept, which is required for SEQUENCE and is what a caller gets for a set
      // when checkOrder is false.
      for (AsnObject object : elements)
      {
        object.encodeTo(os);
      }
    }
  }

  @Override
  public void encodeTo(OutputStream os)
      throws IOException
  {
    writeEncoded(os, true);
  }

  public void writeEncoded(OutputStream os, boolean checkOrder)
      throws IOException
  {
    // Universal tag numbers: 16 for SEQUENCE, 17 for SET.
    int typeToWrite = 16;
    if (!sequence)
    {
      typeToWrite = 17;
    }
    Asn1Parser.writeHeader(os, typeToWrite, false, true,
                    getContentLength());
    writeElements(os, checkOrder);
  }

  @Override
  public long getEncodedLength()
  {
    long length = getContentLength();

    // Compute space needed for the header.
    try
    {
      int typeToWrite = 16;
      if (!sequence)
      {
        typeToWrite = 17;
      }
      // The header is written into a throwaway buffer only to learn its size from writeHeader's
      // return value. Under DER, a content length of 200 needs a tag byte plus 0x81 0xC8, giving
      // 203 in total.
      length += Asn1Parser.writeHeader(new ByteArrayOutputStream(), typeToWrite, false,
                                                    true, getContentLength());
    }
    catch (IOException exc)
    {
      throw new Error("IOException in ByteArrayOutputStream: " + exc.getMessage(), exc);
    }
    return length;
  }

  @Override
  public long getContentLength()
  {
    // Sums each child's full encoded length, which recurses through nested sequences.
    int length = 0;
    for (AsnObject object : elements)
    {
      length += object.getEncodedLength();
    }
    return length;
  }

  // Methods for element access.

  public void addElement(@NotNull AsnObject newElement)
  {
    Objects.requireNonNull(newElement, "ASN.1 object to add is null.");
    elements.add(newElement);
  }

  public void insertElement(@NotNull AsnObject newElement, int position)
  {
    Objects.requireNonNull(newElement, "ASN.1 object to insert is null.");
    // Uses List.add(index, e), so positions 0 through size() are accepted and later elements shift
    // right.
    elements.add(position, newElement);
  }

  public void replaceElement(@NotNull AsnObject newElement, int position)
  {
    Objects.requireNonNull(newElement, "ASN.1 object to replace is null.");
    elements.set(position, newElement);
  }

  public AsnObject getElement(int index)
  {
    return elements.get(index);
  }

  public int size()
  {
    return elements.size();
  }

  @Override
  public Iterator<AsnObject> iterator()
  {
    // The list's own iterator is returned, so removing through it changes this sequence.
    return elements.iterator();
  }

  // ASN.1 text writer.

  @Override
  public String toIndentedString(String indentText, boolean indentFirst)
      throws ParseException
  {
    StringBuilder indentedString = new StringBuilder();
    if (indentFirst)
    {
      indentedString.append(indentText);
    }

    // Children are indented four spaces deeper than the braces; with an empty indent, one child
    // prints as "{", the child on its own line, then "}".
    indentedString.append(sequence ? "{\n" : "{set\n");
    String nextIndent = indentText + "    ";
    for (AsnObject obj : elements)
    {
      indentedString.append(obj.toIndentedString(nextIndent, true));
      indentedString.append('\n');
    }

    indentedString.append(indentText);
    indentedString.append("}");

    return indentedString.toString();
  }
}
