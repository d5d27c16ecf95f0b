/*
 * Decodes one character at a time from the body of a PDF string, in either the literal or the
 * hexadecimal form, and reports it as a CharPosition holding the character code and the number of
 * bytes it took. Each constant implements readToken, and the length is the stream position after
 * reading minus the position before, so escapes, line-break pairs and skipped whitespace all
 * count. One-byte lookahead uses markPosition, followed by resetPosition when the byte read is not
 * wanted.
 */
package seltato;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

enum PdfStringKind {
    LITERAL_STRING {
        @Override
        @NotNull
        final CharPosition readToken(@NotNull CountingByteStream stm) {
            // Start position from which the length of the returned token is measured.
            long posOfPdfToken = stm.getPosition();
            while (true) {
                final int nextByteRead = stm.readByte();
                switch (nextByteRead) {
                    // A backslash starts an escape; an escaped line break yields null, so the loop
                    // reads on and the next character's length includes those bytes: backslash,
                    // LF, 'A' gives 'A' with length 3.
                    case '\\':
                        final CharPosition charPosition = readEscape(stm, posOfPdfToken);
                        if (charPosition != null) {
                            return charPosition;
                        }
                        break;
                    case '\n':
                        int lengthOfTokenInclEscCrLf = (int) (stm.getPosition() - posOfPdfToken);
                        return new CharPosition('\n', lengthOfTokenInclEscCrLf);
                    // A lone CR and a CR LF pair both yield '\n', with lengths 1 and 2.
                    case '\r':
                        stm.markPosition();
                        final int next = stm.readByte();
                        if (next != '\n') {
                            stm.resetPosition();
                        }
                        lengthOfTokenInclEscCrLf = (int) (stm.getPosition() - posOfPdfToken);
                        return new CharPosition('\n', lengthOfTokenInclEscCrLf);
                    // Any other byte is returned as its own character code.
                    default:
                        lengthOfTokenInclEscCrLf = (int) (stm.getPosition() - posOfPdfToken);
                        return new CharPosition(nextByteRead, lengthOfTokenInclEscCrLf);
                }
            }
        }

        // Returns null for an escaped line break, which only continues the string.
        @Nullable
        private CharPosition readEscape(CountingByteStream stm, long posOfStartOfPdfToken) {
            char b;
            b = (char) stm.readByte();
            // An octal digit starts an octal escape of up to three digits; for example "\101" gives
            // 65 with length 4.
            if (b >= '0' && b <= '7') {
                final int c = readOctalEscape(stm, b);
                int lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                return new CharPosition(c, lengthOfTokenInclEsc);
            }
            switch (b) {
                // An escaped LF, CR or CR LF is dropped as a line continuation.
                case '\n':
                case '\r':
                    if (b == '\r') {
                        stm.markPosition();
                        final int u = stm.readByte();
                        if (u != '\n') {
                            stm.resetPosition();
                        }
                    }
                    return null;
                // \b gives 8 and \f gives 12; each of these escapes has length 2.
                case 'b':
                    int lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                    return new CharPosition(8, lengthOfTokenInclEsc);
                case 'f':
                    lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                    return new CharPosition(12, lengthOfTokenInclEsc);
                case 'n':
                    lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                    return new CharPosition('\n', lengthOfTokenInclEsc);
                case 'r':
                    lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                    return new CharPosition('\r', lengthOfTokenInclEsc);
                case 't':
                    lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                    return new CharPosition('\t', lengthOfTokenInclEsc);
                // Any other escaped byte stands for itself, such as a backslash or a parenthesis
                // after the backslash.
                default:
                    lengthOfTokenInclEsc = (int) (stm.getPosition() - posOfStartOfPdfToken);
                    return new CharPosition(b, lengthOfTokenInclEsc);
            }
        }

        // Reads up to two further digits after the first one of an octal escape.
        private final int readOctalEscape(CountingByteStream stm, char initialDigit) {
            // With fewer than three digits the following byte is put back: "\7x" gives 7 with
            // length 2 and leaves 'x' to be read next. Three digits reach up to "\777", which
            // gives 511.
            StringBuilder sbOctal = new StringBuilder();
            sbOctal.append(initialDigit);
            stm.markPosition();
            final char u = (char) stm.readByte();
            if (u >= '0' && u <= '7') {
                sbOctal.append(u);
                stm.markPosition();
                final char v = (char) stm.readByte();
                if (v >= '0' && v <= '7') {
                    sbOctal.append(v);
                } else {
                    stm.resetPosition();
                }
            } else {
                stm.resetPosition();
            }
            // Parsing with radix 8 cannot fail here, since only digits 0 to 7 are appended.
            return Integer.parseInt(sbOctal.toString(), 8);
        }

    },

    HEXADECIMAL_STRING {
        @Override
        @NotNull
        final CharPosition readToken(@NotNull CountingByteStream stm) throws ParseException2 {
            // Reads two hex digits, skipping whitespace before each, so "4 1" gives 65 with length
            // 3.
            long posOfPdfToken = stm.getPosition();
            try {
                String _2BytesToBeRead = readHexChars(stm);
                final int charId = Integer.parseInt(_2BytesToBeRead, 16);
                final int lengthOfPdfToken = (int) (stm.getPosition() - posOfPdfToken);
                return new CharPosition(charId, lengthOfPdfToken);
            } catch (NumberFormatException ex) {
                throw new ParseException2("CharID in <> in PDF Tj invalid", ex);
            }
        }

        private final String readHexChars(CountingByteStream stm) {
            final byte[] twoBytes = new byte[2];
            for (int i = 0; i < 2; i++) {
                twoBytes[i] = readHexByte(stm);
            }
            // Hex digits are ASCII bytes, which decode to the same characters in UTF-8.
            return new String(twoBytes, StandardCharsets.UTF_8);
        }

        // Skips whitespace; the end of the stream yields 0.
        private final byte readHexByte(CountingByteStream stm) {
            int nextByteRead;
            do {
                nextByteRead = stm.readByte();
            } while (ByteClassifier.isWhitespace((byte) nextByteRead));
            return nextByteRead == -1 ? 0 : (byte) nextByteRead;
        }

    };

    @NotNull
    abstract CharPosition readToken(@NotNull CountingByteStream stm) throws ParseException2;
}
