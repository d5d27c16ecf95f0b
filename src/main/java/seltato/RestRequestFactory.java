package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * {@link RestRequestFactory} is used to determine at runtime the corresponding implementation class for
 * the HTTP request path. The path segments name a REST class below "welroren.secsignid" (e.g.
 * "welroren.secsignid.rest.v1.User"), which the routes in rest-routes.properties map to its implementation
 * class in package seltato. For every request a new instance is created.
 */
public final class RestRequestFactory {

    /** The handler classes by the dotted REST path they serve, e.g. "rest.v1.User" to "UserRestResource". */
    private static final Properties ROUTES = loadRoutes();

    /** The REST class name ("welroren.secsignid.rest.v1.User") under which each handler class was loaded. */
    private static final Map<Class<?>, String> REST_NAMES = new ConcurrentHashMap<>();

    /** The endings a handler class without an entry in the routes may add to the resource name of its path. */
    private static final String[] HANDLER_SUFFIXES = {"", "Resource", "RestResource", "Rest", "Handler", "RestHandler", "Page"};

    private static Properties loadRoutes() {
        Properties routes = new Properties();
        try (InputStream in = RestRequestFactory.class.getResourceAsStream("rest-routes.properties")) {
            if (in != null) {
                routes.load(in);
            }
        } catch (IOException e) {
            Logger.logException(e, "Cannot read the REST routes.");
        }
        return routes;
    }

    /**
     * Finds the handler class of a REST class name built from a path: the class the routes name for it,
     * else a class of package seltato named like the resource with one of the handler endings.
     */
    private static Class<?> resolveHandlerClass(String className) throws ClassNotFoundException {
        String path = StringUtils.removePrefix(className, "welroren.secsignid.");
        String routed = ROUTES.getProperty(path);
        String resourceName = path.substring(path.lastIndexOf('.') + 1);
        String[] candidates = routed != null ? new String[] {routed} : HANDLER_SUFFIXES;
        for (String candidate : candidates) {
            try {
                Class<?> clazz = Class.forName("seltato." + (routed != null ? candidate : resourceName + candidate));
                if (RestRequestHandler.class.isAssignableFrom(clazz)) {
                    if (routed != null || !ROUTES.containsValue(clazz.getSimpleName())) {
                        REST_NAMES.putIfAbsent(clazz, className);
                    }
                    return clazz;
                }
            } catch (ClassNotFoundException e) {
                // Try the next candidate.
            }
        }
        return Class.forName(className);
    }

    /**
     * Gets the REST class name of a handler class, e.g. "welroren.secsignid.rest.v1.User" for UserRestResource,
     * from which its base path is made; a class that serves no known path gives its own name.
     */
    public static String getRestClassName(Class<?> handlerClass) {
        String restName = REST_NAMES.get(handlerClass);
        if (restName == null) {
            for (Map.Entry<Object, Object> route : ROUTES.entrySet()) {
                if (handlerClass.getSimpleName().equals(route.getValue())) {
                    return "welroren.secsignid." + route.getKey();
                }
            }
            return handlerClass.getCanonicalName();
        }
        return restName;
    }

    /**
     * Gets the REST prefix of a request path, that is all segments up to and including the version segment
     * "v1" or "v2".
     * @param  path request path to analyze
     * @return the prefix ending with "/", e.g. "rest/login/v1/". Returns null for paths not starting with "rest/".
     */
    public static String getRestPrefix(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        } else if (!path.startsWith("rest/")) {
            return null;
        } else {
            // Example: "rest/login/v1/DashboardLogin" gives "rest/login/v1/". Without a version
            // segment all segments are kept, so "rest/a/b" gives "rest/a/b/". The check above is
            // case-sensitive and expects no leading slash.
            String[] segments = StringUtils.split(path, '/');
            List<String> prefixParts = new ArrayList<>();

            for(String segment : segments) {
                if (!segment.equals("v1") && !segment.equals("v2")) {
                    prefixParts.add(segment);
                } else {
                    prefixParts.add(segment);
                    break;
                }
            }

            return String.join("/", prefixParts) + "/";
        }
    }

    public static String stripRestPrefix(String path) {
        return path == null ? null : StringUtils.removePrefix(path, getRestPrefix(path));
    }

    public static String findRestClassName(String path) throws ClassNotFoundException {
        String[] segments = splitRestPath(path);
        // Tries candidates built from 3, 4 and 5 segments, shortest first, and returns the first
        // that loads as a handler. Unlike create, candidates ending in a version segment are not
        // skipped.
        int i = 3;

        while(i <= segments.length && i <= 5) {
            String className = buildClassName(segments, i);
            try {
                if (loadRestClass(className) == null) {
                    ++i;
                } else {
                    return className;
                }
            } catch (ClassNotFoundException | InstantiationException e) {
                // A missing class and a class of the wrong type both just move on to the next
                // length.
                ++i;
            }
        }

        throw new ClassNotFoundException("Cannot find REST request class for path '" + path + "'.");
    }

    private static Class<? extends RestRequestHandler> loadRestClass(String className) throws InstantiationException, ClassNotFoundException {
        Class clazz = resolveHandlerClass(className);
        // A class that exists but is no handler is reported as InstantiationException, so callers
        // treat it as a failed candidate.
        if (!RestRequestHandler.class.isAssignableFrom(clazz)) {
            throw new InstantiationException(className + " is not of type REST request.");
        } else {
            return clazz;
        }
    }

    private static String buildClassName(String[] segments, int length) {
        return "welroren.secsignid." + StringUtils.joinSegments(segments, ".", length);
    }

    @NotNull
    private static String[] splitRestPath(String path) throws ClassNotFoundException {

        String[] segments = StringUtils.split(path, '/');
        // Requires at least three segments with "rest" first, compared case-insensitively, unlike
        // getRestPrefix.
        if (segments == null || segments.length < 1) {
            throw new ClassNotFoundException("Cannot find REST request class. The URL has no path.");
        } else if (!segments[0].equalsIgnoreCase("rest")) {
            throw new ClassNotFoundException("Cannot find REST request class. The URL path does not point to rest package.");
        } else if (segments.length < 3) {
            throw new ClassNotFoundException("Cannot find REST request class. The URL path does not point to rest class.");
        } else {
            return segments;
        }
    }

    public static boolean isRestPath(String path) {
        // Strips one leading slash and then applies the same three-segment, case-insensitive
        // "rest" rule as splitRestPath.
        String[] segments = StringUtils.split(StringUtils.removePrefix(path, "/"), '/');
        if (segments != null && segments.length >= 3) {
            return !segments[0].equalsIgnoreCase("rest") ? false : true;
        } else {
            return false;
        }
    }

    @NotNull
    public static RestRequestHandler create(ServerConnection webServerConnection, HttpRequest3 requestHeader, RequestPath requestUrl, Long orgId, AbstractServerSession serverSession) {
        Objects.requireNonNull(webServerConnection, "Cannot load and init REST class. ServerConnection is null.");
        Objects.requireNonNull(requestHeader, "Cannot load and init REST class. HttpRequest3 is null.");
        Objects.requireNonNull(requestUrl, "Cannot load and init REST class. RequestPath is null.");
        // The server session may be null; the other arguments are required.
        Objects.requireNonNull(orgId, "Cannot load and init REST class. OrgId is null.");
        String path = requestUrl.getPath();
        // These two paths, with or without a trailing slash, get a 301 redirect to the
        // login-scoped path instead of a handler.
        if ("/rest/v1/DashboardLogin".equals(StringUtils.stripSuffix(path, "/"))) {
            return new RedirectRequest(webServerConnection, requestHeader, requestUrl, orgId, serverSession, "/rest/login/v1/DashboardLogin", 301);
        } else if ("/rest/v1/DashboardLogout".equals(StringUtils.stripSuffix(path, "/"))) {
            return new RedirectRequest(webServerConnection, requestHeader, requestUrl, orgId, serverSession, "/rest/login/v1/DashboardLogout", 301);
        } else {
            String[] segments;
            try {
                segments = splitRestPath(path);
            } catch (ClassNotFoundException e) {
                // An unusable path still yields a handler, which answers with 404 or a login
                // redirect.
                return new MissingClassRestRequest(webServerConnection, requestHeader, requestUrl, orgId, serverSession, e);
            }

            List<String> failures = new ArrayList<>();
            int i = 3;

            while(i <= segments.length && i <= 5) {
                String className = buildClassName(segments, i);
                // A candidate ending in a version segment is skipped, so for "rest/login/v1/X" the
                // first candidate tried ends in "rest.login.v1.X".
                if (StringUtils.endsWithAny(className, new String[]{".v1", ".v2"})) {
                    ++i;
                } else {
                    try {
                        // The first candidate that loads and constructs wins, so a shorter class
                        // name takes precedence over a longer one.
                        return createByName(className, webServerConnection, requestHeader, requestUrl, orgId, serverSession);
                    } catch (ClassNotFoundException e) {
                        failures.add(className);
                    } catch (Exception e) {
                        failures.add(className);
                        Logger.logException(e);
                    } catch (NoClassDefFoundError e) {
                        failures.add(className);
                    }

                    ++i;
                }
            }

            // The failed names become the cause message. An empty list, e.g. for "rest/a/v1",
            // gives a null cause.
            if (!failures.isEmpty()) {
                return new MissingClassRestRequest(webServerConnection, requestHeader, requestUrl, orgId, serverSession, new ClassNotFoundException(failures.toString()));
            } else {
                return new MissingClassRestRequest(webServerConnection, requestHeader, requestUrl, orgId, serverSession, null);
            }
        }
    }

    public static RestRequestHandler createByName(String className, ServerConnection webServerConnection, HttpRequest3 requestHeader, RequestPath requestUrl, Long orgId, AbstractServerSession serverSession) throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<? extends RestRequestHandler> classType = loadRestClass(className);
        return instantiate(classType, webServerConnection, requestHeader, requestUrl, orgId, serverSession);
    }

    public static RestRequestHandler instantiate(Class<? extends RestRequestHandler> restClass, ServerConnection webServerConnection, HttpRequest3 requestHeader, RequestPath requestUrl, Long orgId, AbstractServerSession serverSession) throws InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A handler with a constructor of exactly these five parameter types gets them there. A
        // resource that declares no constructor is made with the no-argument one and then bound
        // to the request by init. Without either, NoSuchMethodException ends that candidate.
        Constructor<?> constructor;
        try {
            constructor = restClass.getDeclaredConstructor(ServerConnection.class, HttpRequest3.class, RequestPath.class, Long.class, AbstractServerSession.class);
        } catch (NoSuchMethodException e) {
            Constructor<? extends RestRequestHandler> noArgs = restClass.getDeclaredConstructor();
            noArgs.setAccessible(true);
            RestRequestHandler handler = noArgs.newInstance();
            handler.init(webServerConnection, requestHeader, requestUrl, orgId, serverSession);
            return handler;
        }
        constructor.setAccessible(true);
        return (RestRequestHandler)constructor.newInstance(webServerConnection, requestHeader, requestUrl, orgId, serverSession);
    }
}
