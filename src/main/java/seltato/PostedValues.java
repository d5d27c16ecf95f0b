package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The objects posted in a JSON request body: the elements of a JSON array, or the one JSON object.
 */
public class PostedValues {

	/** The key under which the parser keeps the elements of a body that is a JSON array. */
	private static final String ARRAY_KEY = "array";

	private final JsonObject body;

	public PostedValues(JsonObject body) {
		this.body = body;
	}

	/**
	 * @return the posted objects as maps, in their order; elements of an array that are no objects are
	 *         left out
	 */
	public List<Map<String, Object>> getObjects() {
		if (body == null) {
			return Collections.emptyList();
		}
		// The parser keeps a posted array as an object whose only key is "array". A posted object
		// with just that one key and an array value is therefore read as an array too.
		if (body.keySet().size() == 1 && body.get(ARRAY_KEY) instanceof JsonArray) {
			List<Map<String, Object>> objects = new ArrayList<>();
			for (NodeBase element : (JsonArray) body.get(ARRAY_KEY)) {
				if (element instanceof JsonObject) {
					objects.add(((JsonObject) element).toMap());
				}
			}
			return objects;
		}
		return Collections.singletonList(body.toMap());
	}
}
