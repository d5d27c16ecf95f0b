package seltato;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The HTTP methods a REST resource accepts. A resource returns one of these sets from
 * getAllowedMethods(); a request whose method is not in the set is answered with 405. HEAD is
 * handled like GET, so every set that holds GET holds HEAD too.
 */
public interface ActionConstants {

    /** Method id of GET; the setup wizard's handler switches on these numbers (GET 1, HEAD 2, POST 3, PUT 4). */
    int METHOD_GET = 1;
    /** Method id of POST. */
    int METHOD_POST = 3;
    /** Method id of PUT. */
    int METHOD_PUT = 4;
    /** Method id of DELETE. */
    int METHOD_DELETE = 5;
    /** Method id of HEAD. */
    int METHOD_HEAD = 2;
    /** Method id of OPTIONS. */
    int METHOD_OPTIONS = 6;
    /** Method id of PATCH. */
    int METHOD_PATCH = 7;
    /** Method id of any other method name. */
    int METHOD_UNKNOWN = 0;

    /** GET and HEAD. */
    Set<Integer> GET_METHODS = Sets.of(METHOD_GET, METHOD_HEAD);
    /** GET, HEAD and POST. */
    Set<Integer> GET_POST_METHODS = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST);
    /** GET, HEAD and PUT. */
    Set<Integer> GET_PUT_METHODS = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_PUT);
    /** GET, HEAD, POST and PUT. */
    Set<Integer> GET_POST_PUT_METHODS = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_PUT);
    /** POST only. */
    Set<Integer> POST_METHODS = Sets.of(METHOD_POST);
    /** POST and PUT. */
    Set<Integer> POST_PUT_METHODS = Sets.of(METHOD_POST, METHOD_PUT);
    /** GET, HEAD, POST, PUT and DELETE. */
    Set<Integer> ALL_METHODS = Sets.of(METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_PUT, METHOD_DELETE);

    // The names under which the resources use these sets.
    Set<Integer> allowedMethods = ALL_METHODS;
    Set<Integer> defaultAllowedMethods = ALL_METHODS;
    Set<Integer> defaultMethods = ALL_METHODS;
    Set<Integer> DEFAULT_METHODS = ALL_METHODS;
    Set<Integer> ALLOWED_METHODS = ALL_METHODS;
    Set<Integer> REQ_METHODS = ALL_METHODS;
    Set<Integer> methods = ALL_METHODS;
    Set<Integer> readWriteMethods = ALL_METHODS;
    Set<Integer> portalItemMethods = ALL_METHODS;
    Set<Integer> adminMethods = ALL_METHODS;
    Set<Integer> allowedAdminMethods = ALL_METHODS;
    Set<Integer> SUPPORTED_IDS = ALL_METHODS;

    /**
     * Each alias refers to the same set object as the set it names, so none of them can be changed
     * through any name.
     */
    Set<Integer> getOnlyMethods = GET_METHODS;
    Set<Integer> readOnlyMethods = GET_METHODS;
    Set<Integer> readMethods = GET_METHODS;
    Set<Integer> methodsGet = GET_METHODS;
    Set<Integer> METHODS_GET = GET_METHODS;
    Set<Integer> GET_ONLY = GET_METHODS;
    Set<Integer> allowedMethodsGet = GET_METHODS;
    Set<Integer> allowedGet = GET_METHODS;
    Set<Integer> ALLOWED_METHODS_GET = GET_METHODS;
    Set<Integer> SUPPORTED = GET_METHODS;
    Set<Integer> sharedAccessMethods = GET_METHODS;

    Set<Integer> getAndPostMethods = GET_POST_METHODS;
    Set<Integer> getPostMethods = GET_POST_METHODS;
    Set<Integer> allowedMethodsGetPost = GET_POST_METHODS;
    Set<Integer> methodsGetPost = GET_POST_METHODS;
    Set<Integer> METHODS_GET_POST = GET_POST_METHODS;
    Set<Integer> allowedGetPost = GET_POST_METHODS;
    Set<Integer> allowedGetPostMethods = GET_POST_METHODS;
    Set<Integer> contactDirShareIds = GET_POST_METHODS;

    Set<Integer> getAndPutMethods = GET_PUT_METHODS;
    Set<Integer> allowedMethodsGetPut = GET_PUT_METHODS;
    Set<Integer> readUpdateMethods = GET_PUT_METHODS;

    Set<Integer> getPostPutMethods = GET_POST_PUT_METHODS;
    Set<Integer> methodsGetPostPut = GET_POST_PUT_METHODS;
    Set<Integer> METHODS_GET_POST_PUT = GET_POST_PUT_METHODS;
    Set<Integer> allowedMethodsGetPostPut = GET_POST_PUT_METHODS;
    Set<Integer> allowedStatusCodes = GET_POST_PUT_METHODS;
    Set<Integer> ALLOWED_METHODS_ROOT = GET_POST_PUT_METHODS;
    Set<Integer> stateCodes = GET_POST_PUT_METHODS;
    Set<Integer> chatMethods = GET_POST_PUT_METHODS;
    Set<Integer> authSessionMethods = GET_POST_PUT_METHODS;

    Set<Integer> postOnlyMethods = POST_METHODS;
    Set<Integer> METHODS_POST = POST_METHODS;
    Set<Integer> allowedPostPut = POST_PUT_METHODS;

    /**
     * Gets the method id of an HTTP method name.
     *
     * @param method the method name as sent, e.g. "GET"; may be null.
     * @return one of the METHOD_ ids, METHOD_UNKNOWN for null or another name.
     */
    static int methodId(String method) {
        // A null name is answered here, before toUpperCase would throw a NullPointerException on
        // it.
        if (method == null) {
            return METHOD_UNKNOWN;
        }
        // Matching ignores case, so "get" and "Get" both give METHOD_GET. OPTIONS and PATCH get
        // ids but belong to none of the sets above, so a resource that returns one of these sets
        // answers them with 405.
        switch (method.toUpperCase()) {
            case "GET":
                return METHOD_GET;
            case "POST":
                return METHOD_POST;
            case "PUT":
                return METHOD_PUT;
            case "DELETE":
                return METHOD_DELETE;
            case "HEAD":
                return METHOD_HEAD;
            case "OPTIONS":
                return METHOD_OPTIONS;
            case "PATCH":
                return METHOD_PATCH;
            default:
                return METHOD_UNKNOWN;
        }
    }

    /**
     * Builds the unmodifiable sets above.
     */
    final class Sets {
        /**
         * Only a holder of the static factory; it is never instantiated.
         */
        private Sets() {
        }

        /**
         * Repeated ids collapse into one entry, and no ids give an empty set.
         */
        static Set<Integer> of(Integer... ids) {
            // A LinkedHashSet keeps the order the ids were given, so iterating ALL_METHODS yields
            // 1, 2, 3, 4, 5.
            Set<Integer> set = new LinkedHashSet<>();
            Collections.addAll(set, ids);
            // The backing set is reachable only through this view, so the constants stay fixed;
            // add or remove on them throws UnsupportedOperationException.
            return Collections.unmodifiableSet(set);
        }
    }
}
