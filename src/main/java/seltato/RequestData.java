package seltato;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values sent with a request (query, form or JSON body) by name, read and written through to
 * the values of the request, with the files uploaded with it.
 */
public class RequestData extends AbstractMap<String, Object> {

    private final Map<String, Object> values;

    private final HttpRequest3 request;

    public RequestData(Map<String, Object> values, HttpRequest3 request) {
        // A null map becomes an empty, writable one, so put never fails for want of a map.
        this.values = values == null ? new java.util.HashMap<>() : values;
        this.request = request;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Entries are those of the wrapped map, so a removal through the entry set changes the
        // request's values.
        return values.entrySet();
    }

    @Override
    public Object get(Object key) {
        return values.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    /**
     * @return the uploaded files in the order received; an empty list when there are none
     */
    public List<HttpResponse> getDocuments() {
        // Without a request there are no uploads; each call then gets a new empty list.
        return request == null ? new ArrayList<>() : request.getUploadedDocuments();
    }
}
