/*
 * Keeps one certificate map per organization id, built through the caller's loader only the first
 * time that id is requested and then reused.
 */
package seltato;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CertificateCache {

    private final Map<Long, Map<String, Object>> cache = new ConcurrentHashMap<>();

    public Map<String, Object> getOrLoad(Long orgId, Function<Long, Map<String, Object>> loader) {
        return cache.computeIfAbsent(orgId, loader);
    }
}
