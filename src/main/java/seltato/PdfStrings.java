/*
 * Converts Java strings to PDF string syntax and lays text out by measured width. escapePdfString
 * and toHexString give the literal and hex forms, either through an optional CharTransform or from
 * raw char codes. measureWidth sums widths from FontNames.widths, and wrapText uses it to split
 * text into lines within a limit. addWrappedChunksWithEncoding and fitFontSize build on wrapText.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PdfStrings {

    /**
     * With an encoder, every character, parentheses included, becomes an octal escape of its
     * transformed code, padded to three digits.
     */
    public static CharSequence escapePdfString(String text, CharTransform encoder) {
        if (text == null)
            return "";

        int length = text.length();

        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (encoder != null) {
                sb.append('\\').append(String.format("%03o", (int) (char) encoder.transform(c)));
            }
            else if (c == '(') {
                sb.append("\\050");
            } else if (c == ')') {
                sb.append("\\051");
            } else if ((c < 32 || c > 126)) {
                if (PdfDocCharset.isEncodable(c)) {
                    sb.append('\\').append(String.format("%03o", (int) c));
                }
                else {
                    sb.append("\\x").append(String.format("%04X", (int) c));
                }
            } else {
                sb.append(c);
            }
        }

        return sb;
    }

    public static String toHexString(String text, CharTransform encoder) {
        if (text == null)
            return "";
	if (encoder != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, l = text.length(); i < l; ++i) {
                char c = (char)encoder.transform(text.charAt(i));
                sb.append(String.format("%02X", (int)c));
            }
            return sb.toString();
	}
	
        // Without an encoder, only the low byte of each UTF-16BE code unit is kept: "Aé" encodes
        // to 00 41 00 E9 and gives 41E9.
        try {
            byte[] array = text.getBytes(StandardCharsets.UTF_16BE);
            if (array.length < 2)
                return HexUtil.encode(array);

            int z = array.length / 2;
            byte[] arr = new byte[z];
            for (int i = 0, j = 1; i < z; ++i, j += 2) {
                arr[i] = array[j];
            }
            return HexUtil.encode(arr);
        } catch (final Exception ue) {
            // Here the two leading UTF-16 marker bytes are skipped, and pos picks the low byte of
            // each pair when the marker is FE FF.
            byte[] array = text.getBytes(StandardCharsets.UTF_16);
            if (array.length < 2)
                return HexUtil.encode(array);

            // start at the low byte of each character when the FE/FF marker is present
            int pos = 0;
            if(array[0] == (byte)0xfe && array[1] == (byte)0xff) {
                pos = 1;
            }
            byte[] arr = new byte[array.length-2];
            System.arraycopy(array, 2, arr, 0, arr.length);

            byte[] result = new byte[arr.length / 2];
            for (int i = 0, j = pos; i < result.length; ++i, j += 2) {
                result[i] = arr[j];
            }
            return HexUtil.encode(result);
        }
    }

    static void addWrappedChunks(String text, int width, float fontSize, String fontName, List<TextChunk> result) {
        addWrappedChunksWithEncoding(text, width, fontSize, fontName, null, result);
    }

    static void addWrappedChunksWithEncoding(String text, int width, float fontSize, String fontName, CharTransform encoding, List<TextChunk> result) {
        // Each wrapped line becomes its own chunk with the same size, font name and encoding,
        // appended to the caller's list in order.
        for (String lineStr : wrapText(text, width, fontSize)) {
            final TextChunk chunk = new TextChunk();
            chunk.setText(lineStr);
            chunk.setFontSize(fontSize);
            chunk.setFontName(fontName);
            chunk.setEncoding(encoding);
            result.add(chunk);
        }
    }

    @NotNull
    public static List<String> wrapText(String text, int lineDim, float fontSize) {
        if (StringUtils.isEmpty(text))
            return Collections.emptyList();
        // A limit below 1 returns the whole text as one line, so the loop below only runs with a
        // positive limit.
        if (lineDim < 1)
            return CollectionUtils.newList(new String[]{text});

        List<String> result = new ArrayList<String>();

        String rest = text;
        int restLen = rest.length();

        // Each pass cuts one line off the front of rest. subStr is cut back at a '/', '-' or space
        // until it fits. With no such character left, it loses one character at a time, down to a
        // single character even if that is still too wide.
        while (measureWidth(rest, fontSize) > lineDim) {
            String subStr = rest;
            int spIdx = 0;
            boolean byForced = false;

            while (measureWidth(subStr, fontSize) > lineDim) {
                if (byForced) {
                    if (subStr.length() == 1)
                        break;
                    restLen = -1;
                } else {
                    int sp1 = subStr.lastIndexOf('/');
                    int sp2 = subStr.lastIndexOf('-');
                    int sp3 = subStr.lastIndexOf(' ');

                    restLen = ByteUtils.maxOf(sp3, sp2, sp1);

                    // a break at '/' or '-' keeps that character on the line
                    if (restLen > sp3) {
                        // substring(0, restLen) drops the break character, so spIdx keeps a '/' or
                        // '-' to append back after the inner loop.
                        spIdx = sp2 > sp1 ? '-' : '/';
                    } else {
                        spIdx = 0;
                    }
                }

                if (restLen < 0) {
                    restLen = Math.max(subStr.length() - 1, 1);
                    byForced = true;
                }

                subStr = subStr.substring(0, restLen);
            }

            if (spIdx > 0)
                subStr += (char) spIdx;

            result.add(subStr);

            // A forced cut resumes right after the kept text, while a break cut skips restLen + 1
            // to drop the break character. For example, "abcd" with room for three characters
            // gives "abc" then "d".
            if (byForced) {
                rest = rest.substring(subStr.length());
            } else {          
                rest = rest.substring(restLen + 1);
            }
        }

        result.add(rest);

        return result;
    }

    public static float measureWidth(String str, float fontSize) {
        float result = 0.0f;

        if (str == null)
            return result;

        final int length = str.length();
        if (length == 0)
            return result;

        int last = FontNames.widths.length - 1;

        for (int i = 0; i < length; ++i) {
            // Characters beyond the table's end use its last entry.
            int c = Math.min(str.charAt(i), last);
            result += FontNames.widths[c] * fontSize;
        }

        return result;
    }

    /**
     * Passes its arguments to Fonts.getLineHeight unchanged and returns its result.
     */
    public static float scaledWidth(final float variableText, final String fontName, final boolean useBold) {
        return Fonts.getLineHeight(variableText, fontName, useBold);
    }

    /**
     * Text too wide even at 0.5 returns 0.5 at once. Otherwise the size drops by 0.33 per step
     * (12, 11.67, 11.34, ...) until wrapText gives one line or the size is 0.5 or less.
     */
    public static float fitFontSize(String text, int lineDim, float fontSize) {
        final float minSize = 0.5f;

        if (measureWidth(text, minSize) > lineDim) {
            return minSize;
        }

        float bestSize = fontSize;
        List<String> wrappedLines = wrapText(text, lineDim, bestSize);

        while (wrappedLines.size() > 1 && bestSize > minSize) {
            bestSize -= 0.33;
            wrappedLines = wrapText(text, lineDim, bestSize);
        }

        return bestSize;
    }
}
