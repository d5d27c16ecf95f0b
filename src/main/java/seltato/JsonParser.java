/*
 * Parses JSON text by recursive descent, keeping one cursor over the string and a nesting counter.
 * Each read method starts with the cursor on its first character and leaves it just past its last;
 * callers skip the whitespace between tokens. Nested nodes get their enclosing container as
 * parent. The top level must be an object or an array, and only whitespace may follow it. The byte
 * overload decodes UTF-8 and hands the text to the string overload.
 */
package seltato;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads JSON text into JsonObject, JsonArray and JsonValueNode trees. A text whose top level is
 * an array is returned as an object with the single member "array".
 */
public class JsonParser {

    /** Deeper nesting is refused, so that a hostile text cannot exhaust the stack. */
    private static final int MAX_DEPTH = 512;

    /**
     * pos is the index of the next unread character; depth counts the objects and arrays currently
     * open.
     */
    private final String text;
    private int pos;
    private int depth;

    private JsonParser(String text) {
        this.text = text;
    }

    public static JsonObject parse(String json) throws JsonParseException {
        if (json == null)
            throw new JsonParseException("No JSON text", 0);
        // A fresh parser per call, so the cursor and depth state are never shared between texts.
        JsonParser parser = new JsonParser(json);
        parser.skipWhitespace();
        JsonObject result;
        // Empty or all-whitespace text fails here, because peek throws at the end of the text.
        char c = parser.peek();
        if (c == '{') {
            result = parser.readObject(null);
        } else if (c == '[') {
            // The wrapper is made first so that the array's parent is the wrapper.
            result = new JsonObject(null);
            result.put("array", parser.readArray(result));
        } else {
            throw new JsonParseException("A JSON object or array is expected", parser.pos);
        }
        parser.skipWhitespace();
        // For "{} x", whitespace skipping stops at offset 3, which is below the length of 4, so
        // the error reports offset 3.
        if (parser.pos < json.length())
            throw new JsonParseException("Unexpected text after the JSON " + (c == '{' ? "object" : "array"), parser.pos);
        return result;
    }

    /**
     * Parses UTF-8 encoded JSON; a byte order mark is skipped.
     */
    public static JsonObject parse(byte[] json) throws JsonParseException {
        if (json == null)
            throw new JsonParseException("No JSON text", 0);
        // Malformed UTF-8 does not throw here; the decoder substitutes the replacement character,
        // which later fails as an unexpected character or stays inside a string.
        String text = new String(json, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);
        return parse(text);
    }

    /**
     * Writes a map as JSON, see JsonFormatter.toJson.
     */
    public static String serialize(Map<String, Object> map, boolean pretty) {
        return JsonFormatter.toJson(map, pretty);
    }

    // ---------------------------------------------------------------- reading

    private char peek() throws JsonParseException {
        // peek never advances, and it is the single end-of-text check, so callers may index text
        // at pos after it returns.
        if (pos >= text.length())
            throw new JsonParseException("Unexpected end of the JSON text", pos);
        return text.charAt(pos);
    }

    private void expect(char c) throws JsonParseException {
        if (peek() != c)
            throw new JsonParseException("'" + c + "' expected but '" + text.charAt(pos) + "' found", pos);
        pos++;
    }

    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only these four JSON whitespace characters are skipped; anything else ends the run
            // and is judged by the caller.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                break;
            pos++;
        }
    }

    private void enter() throws JsonParseException {
        // The count rises before the check, so 512 nested containers pass and the 513th fails. No
        // decrement is needed on failure because the parser is discarded.
        if (++depth > MAX_DEPTH)
            throw new JsonParseException("JSON nested too deeply", pos);
    }

    private JsonObject readObject(NodeBase parent) throws JsonParseException {
        enter();
        JsonObject object = new JsonObject(parent);
        expect('{');
        skipWhitespace();
        // The early return must undo the increment made by enter, like the normal exit below.
        if (peek() == '}') {
            pos++;
            depth--;
            return object;
        }
        while (true) {
            skipWhitespace();
            // This check also rejects a trailing comma: in {"a":1,} the loop sees '}' where a name
            // is expected.
            if (peek() != '"')
                throw new JsonParseException("A member name in quotes expected", pos);
            String name = readString();
            skipWhitespace();
            expect(':');
            skipWhitespace();
            object.put(name, readValue(object));
            skipWhitespace();
            char c = peek();
            // The cursor moves before the test, so pos - 1 in the error points at the offending
            // character.
            pos++;
            if (c == '}')
                break;
            if (c != ',')
                throw new JsonParseException("',' or '}' expected but '" + c + "' found", pos - 1);
        }
        depth--;
        return object;
    }

    private JsonArray readArray(NodeBase parent) throws JsonParseException {
        enter();
        JsonArray array = new JsonArray(parent);
        expect('[');
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            depth--;
            return array;
        }
        while (true) {
            skipWhitespace();
            // A trailing comma in an array, as in [1,], reaches readValue with ']' and fails there
            // as an unexpected character.
            array.add(readValue(array));
            skipWhitespace();
            char c = peek();
            pos++;
            if (c == ']')
                break;
            if (c != ',')
                throw new JsonParseException("',' or ']' expected but '" + c + "' found", pos - 1);
        }
        depth--;
        return array;
    }

    private NodeBase readValue(NodeBase parent) throws JsonParseException {
        char c = peek();
        switch (c) {
        case '{':
            return readObject(parent);
        case '[':
            return readArray(parent);
        case '"':
            return new JsonValueNode(parent, readString());
        case 't':
            readWord("true");
            return new JsonValueNode(parent, Boolean.TRUE);
        case 'f':
            readWord("false");
            return new JsonValueNode(parent, Boolean.FALSE);
        case 'n':
            readWord("null");
            return new JsonValueNode(parent, null);
        default:
            // A number must start with '-' or an ASCII digit, so a leading '+' or '.' is refused.
            if (c == '-' || (c >= '0' && c <= '9'))
                return new JsonValueNode(parent, readNumber());
            throw new JsonParseException("Unexpected character '" + c + "'", pos);
        }
    }

    private void readWord(String word) throws JsonParseException {
        // startsWith with an offset is false near the end, so "tru" fails. For "trux" the word
        // fails as well, while for "truex" the word matches and the caller fails on the 'x'.
        if (!text.startsWith(word, pos))
            throw new JsonParseException("'" + word + "' expected", pos);
        pos += word.length();
    }

    /**
     * Integral numbers become Long (BigInteger if too large), all others Double (BigDecimal
     * if out of its range).
     */
    private Number readNumber() throws JsonParseException {
        int start = pos;
        if (text.charAt(pos) == '-')
            pos++;
        int intStart = pos;
        // Character.isDigit also accepts non-ASCII digits; the < 128 test keeps only 0 to 9.
        while (pos < text.length() && Character.isDigit(text.charAt(pos)) && text.charAt(pos) < 128)
            pos++;
        if (pos == intStart)
            throw new JsonParseException("Digit expected", pos);
        // "0" and "-0" pass, while "01" and "-01" are refused at the zero's offset.
        if (pos - intStart > 1 && text.charAt(intStart) == '0')
            throw new JsonParseException("Leading zero in a number", intStart);
        boolean integral = true;
        if (pos < text.length() && text.charAt(pos) == '.') {
            integral = false;
            pos++;
            int fracStart = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
                pos++;
            if (pos == fracStart)
                throw new JsonParseException("Digit expected after the decimal point", pos);
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            integral = false;
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                pos++;
            int expStart = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
                pos++;
            if (pos == expStart)
                throw new JsonParseException("Digit expected in the exponent", pos);
        }
        String number = text.substring(start, pos);
        // A fraction or an exponent makes the number non-integral even when its value is whole, so
        // "1.0" and "1e2" yield Double.
        if (!integral) {
            BigDecimal decimal = new BigDecimal(number);
            double d = decimal.doubleValue();
            // out of the double range the exact value is kept
            return Double.isInfinite(d) ? decimal : (Number) d;
        }
        try {
            // Past the long range, as in "9223372036854775808", valueOf throws and a BigInteger is
            // returned instead.
            return Long.valueOf(number);
        } catch (NumberFormatException e) {
            return new BigInteger(number);
        }
    }

    private String readString() throws JsonParseException {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length())
                throw new JsonParseException("Unterminated string", pos);
            // The cursor is already past c, so error offsets for c use pos - 1.
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            // Raw control characters below 0x20 must appear escaped; a literal tab or newline
            // inside quotes is refused.
            if (c < 0x20)
                throw new JsonParseException("Control character in a string", pos - 1);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length())
                throw new JsonParseException("Unterminated string", pos);
            char e = text.charAt(pos++);
            switch (e) {
            case '"': sb.append('"'); break;
            case '\\': sb.append('\\'); break;
            case '/': sb.append('/'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'u':
                // Four characters must remain after the 'u'; otherwise the escape is incomplete.
                if (pos + 4 > text.length())
                    throw new JsonParseException("Incomplete unicode escape", pos);
                String hex = text.substring(pos, pos + 4);
                if (!hex.matches("[0-9a-fA-F]{4}"))
                    throw new JsonParseException("Invalid unicode escape", pos);
                // Each escape yields one UTF-16 unit. A surrogate pair written as two escapes ends
                // up as two adjacent chars forming one code point, and a lone surrogate is kept as
                // it is.
                sb.append((char) Integer.parseInt(hex, 16));
                pos += 4;
                break;
            default:
                throw new JsonParseException("Invalid escape '\\" + e + "'", pos - 1);
            }
        }
    }
}
