package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonParserTest {

    @Test
    void parsesAndWritesEqualJson() throws Exception {
        String json = "{\"name\":\"Line\\n\\\"two\\\" \\u00e4\\\\\",\"count\":42,\"ratio\":-1.5,"
            + "\"big\":12345678901234,\"ok\":true,\"no\":false,\"none\":null,"
            + "\"matrix\":[[1,2],[],[\"x\",{\"deep\":[true]}]],\"empty\":{}}";

        JsonObject object = JsonParser.parse(json);

        assertEquals("Line\n\"two\" \u00e4\\", object.getString("name"));
        // Integers come back as Long and fractions as Double.
        assertEquals(42L, object.getValue("count"));
        assertEquals(-1.5, object.getValue("ratio"));
        assertEquals(12345678901234L, object.getValueNode("big").getLongValue());
        assertEquals(Boolean.TRUE, object.getValue("ok"));
        // A JSON null reads as null, just as a missing member does.
        assertNull(object.getString("none"));
        assertEquals(Arrays.asList(1L, 2L), object.getArray("matrix").getArray(0).toObjectList());

        // written out and read again, it is the same JSON
        assertEquals(JsonParser.parse(json).toMap(), JsonParser.parse(object.toString()).toMap());
    }

    @Test
    void refusesMalformedJson() {
        // These cover a leading zero, a trailing comma, an unquoted key, a bad escape, a raw line
        // break in a string, trailing content and a bare string at the top level.
        for (String bad : new String[] {"", "{", "{\"a\":}", "{\"a\":1,}", "{a:1}", "[1 2]", "{\"a\":01}",
            "{\"a\":\"\\x\"}", "{\"a\":\"\\u12G4\"}", "{\"a\":\"line\nbreak\"}", "{\"a\":tru}", "{} {}", "\"text\""}) {
            assertThrows(JsonParseException.class, () -> JsonParser.parse(bad), bad);
        }
    }

    @Test
    void topLevelArrayIsWrappedInArrayMember() throws Exception {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) JsonParser.parse("[{\"id\":7}]").toMap().get("array");

        assertEquals(7L, list.get(0).get("id"));
    }

    @Test
    void typedGettersRefuseOtherTypes() throws Exception {
        JsonObject object = JsonParser.parse("{\"a\":[1],\"o\":{\"n\":3}}");

        assertThrows(JsonTypeException.class, () -> object.getObject("a"));
        assertThrows(JsonTypeException.class, () -> object.getArray("o"));
        // A missing member gives null, while a member of the wrong type throws.
        assertNull(object.getObject("missing"));
        // getString also returns a number, as its text.
        assertEquals("3", object.getObject("o").getString("n"));
    }

    @Test
    void nestingDeeperThanTheLimitIsRefused() {
        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 100000; i++)
            deep.append('[');
        // The input is also unclosed. Expecting JsonParseException rather than StackOverflowError
        // means the parser stops on depth before the recursion runs out.
        assertThrows(JsonParseException.class, () -> JsonParser.parse(deep.toString()));
    }
}
