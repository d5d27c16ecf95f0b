package seltato;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * The processing times of the HTTP requests the server answered, counted per request method and
 * path, and their export in the OpenMetrics text format for the metrics request.
 */
public class RequestMetrics {

    /**
     * The count and the summed time of the requests of one method and path.
     */
    private static final class Entry {
        private final LongAdder count = new LongAdder();
        private final LongAdder millis = new LongAdder();
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Adds one processed request.
     *
     * @param path the request path
     * @param method the HTTP method
     * @param elapsedMillis the processing time in milliseconds
     */
    public void record(String path, String method, long elapsedMillis) {
        // Method and path are joined by one blank, and export splits at the first blank. So a path
        // may hold blanks but a method must not: "GET /a b" becomes method "GET", path "/a b".
        // Null becomes "".
        String key = (method == null ? "" : method) + ' ' + (path == null ? "" : path);
        Entry entry = entries.computeIfAbsent(key, k -> new Entry());
        entry.count.increment();
        // A negative time is added as zero, so the sum never drops.
        entry.millis.add(Math.max(0, elapsedMillis));
    }

    /**
     * @return the recorded requests in the OpenMetrics text format, sorted by method and path
     */
    public String export() {
        StringBuilder count = new StringBuilder();
        StringBuilder seconds = new StringBuilder();
        // The TreeMap copy sorts by key, i.e. by method, then path, and is a snapshot while
        // recording goes on.
        for (Map.Entry<String, Entry> e : new TreeMap<>(entries).entrySet()) {
            int blank = e.getKey().indexOf(' ');
            String labels = "{method=\"" + escape(e.getKey().substring(0, blank)) + "\",path=\""
                    + escape(e.getKey().substring(blank + 1)) + "\"}";
            count.append("http_requests_total").append(labels).append(' ').append(e.getValue().count.sum()).append('\n');
            seconds.append("http_request_duration_seconds_sum").append(labels).append(' ')
                    .append(e.getValue().millis.sum() / 1000.0).append('\n');
        }
        // The counter family is "http_requests", its sample "http_requests_total"; OpenMetrics
        // requires the closing "# EOF" line.
        return "# TYPE http_requests counter\n" + count
                + "# TYPE http_request_duration_seconds summary\n# UNIT http_request_duration_seconds seconds\n" + seconds
                + "# EOF\n";
    }

    private static String escape(String value) {
        // The backslash is escaped first, so the backslashes added for quotes and newlines are not
        // doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
