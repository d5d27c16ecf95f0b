package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welroren.http.TCPHostPort;

/**
 * Decides how outgoing connections reach a host: directly or through the HTTP proxies of the
 * registered resolver, and with which proxy credentials. A resolver is registered with the host
 * names that are reached directly (bypass hosts).
 */
public final class DnsResolver {

    private static HostResolver resolver;
    private static List<String> bypassHosts = Collections.emptyList();

    private DnsResolver() {
    }

    /**
     * Registers the resolver of the proxies.
     *
     * @param hostResolver
     *            (can be null) the resolver; null to connect directly
     * @param bypass
     *            (can be null) host names reached directly; "*.example.com" covers the subdomains
     */
    public static synchronized void register(HostResolver hostResolver, List<String> bypass) {
        resolver = hostResolver;
        // Copied, so later changes to the caller's list do not change which hosts are bypassed.
        bypassHosts = bypass == null ? Collections.<String>emptyList() : new ArrayList<>(bypass);
    }

    /** Same as {@link #register}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerProxyResolver(HostResolver hostResolver, List bypass) {
        // The raw list must hold only strings; any other element fails later, when a host is
        // checked against it.
        register(hostResolver, bypass);
    }

    /**
     * @param host
     *            the host to connect to
     * @return the proxies to reach the host through, null to connect directly
     */
    /**
     * The registered resolver of the proxies; without one, a resolver that names no proxy and no
     * credentials (direct connections).
     */
    public static synchronized HostResolver getResolver() {
        if (resolver != null) {
            return resolver;
        }
        // Callers get a usable resolver even when none is registered. A new one is made on each
        // call.
        return new HostResolver() {
            @Override
            public TCPHostPort[] resolveHosts(String host) {
                return null;
            }

            @Override
            public String[] fetchLines(TCPHostPort host, String path) {
                return null;
            }

            @Override
            public void sendRequest(TCPHostPort host, String request) {
                // no proxy, nothing to send
            }

            @Override
            public boolean isReady() {
                return true;
            }
        };
    }

    public static synchronized TCPHostPort[] resolveHosts(String host) {
        // No resolver, no host, or a bypassed host: the connection is made directly.
        if (resolver == null || host == null || isBypassed(host)) {
            return null;
        }
        TCPHostPort[] proxies = resolver.resolveHosts(host);
        // An empty array from the resolver also means a direct connection.
        return proxies == null || proxies.length == 0 ? null : proxies;
    }

    /** Same as {@link #resolveHosts}. */
    public static TCPHostPort[] resolveHostPorts(String host) {
        return resolveHosts(host);
    }

    /**
     * Gets the credentials for a proxy.
     *
     * @param proxyHost
     *            the host of the proxy
     * @param proxyPort
     *            the port of the proxy
     * @param prompt
     *            (can be null) the prompt (realm) of the proxy
     * @param forgetCached
     *            true to drop cached credentials first, e.g. after they were refused
     * @return user name and password, null if there are none
     */
    public static synchronized String[] resolveProxyAuth(String proxyHost, int proxyPort, String prompt,
            boolean forgetCached) throws StatusException {
        if (resolver == null) {
            return null;
        }
        TCPHostPort proxy = new TCPHostPort(proxyHost, proxyPort);
        if (forgetCached) {
            // With forgetCached set, the prompt is sent to the resolver before the credentials are
            // fetched again.
            resolver.sendRequest(proxy, prompt);
        }
        return resolver.fetchLines(proxy, prompt);
    }

    /**
     * Reads the proxies of the server settings: the default proxy (secappserver.proxy.host and
     * .port) and the numbered ones (secappserver.proxy.0.host ...) up to the first number without a
     * host.
     *
     * @param config
     *            the server settings
     * @param credentials
     *            (can be null) filled with user name and password of each proxy that has them
     *            (.user and .password beside .host)
     * @param bypass
     *            (can be null) filled with the host names reached directly (.bypass, separated by
     *            commas or semicolons)
     * @return the proxies, empty if none is configured
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static TCPHostPort[] resolveProxies(ServerOptions config, Map<TCPHostPort, String[]> credentials, List bypass) {
        List<TCPHostPort> proxies = new ArrayList<>();
        // Index -1 is the default proxy; a missing default does not end the loop. The numbered
        // proxies end at the first gap: with hosts at 0, 1 and 3, only 0 and 1 are read.
        for (int index = -1;; index++) {
            String host = config.getProxyServerName(index);
            if (host == null) {
                if (index < 0) {
                    continue;
                }
                break;
            }
            TCPHostPort proxy = new TCPHostPort(host, config.getProxyServerPort(index));
            proxies.add(proxy);
            String user = config.getProxyServerUser(index);
            if (credentials != null && user != null) {
                // The password may be null when only a user is configured.
                credentials.put(proxy, new String[] {user, config.getProxyServerPassword(index)});
            }
            String bypassList = config.getProxyBypassHosts(index);
            if (bypass != null && bypassList != null) {
                // For example, "a.com; *.b.com," gives "a.com" and "*.b.com"; empty pieces are
                // dropped. Entries are not checked for duplicates.
                for (String name : bypassList.split("[,;]")) {
                    if (!name.trim().isEmpty()) {
                        bypass.add(name.trim());
                    }
                }
            }
        }
        return proxies.toArray(new TCPHostPort[0]);
    }

    private static boolean isBypassed(String host) {
        String lower = host.toLowerCase();
        for (String bypass : bypassHosts) {
            String pattern = bypass.toLowerCase();
            if (pattern.startsWith("*.") ? lower.endsWith(pattern.substring(1)) : lower.equals(pattern)) {
                return true;
            }
        }
        return false;
    }
}
