/*
 * Maps strategy text to one of three modes, ignoring case under the root locale; any other text
 * raises StatusException, and null throws NullPointerException.
 */
package seltato;

import java.util.Locale;

enum MergeStrategy {
    ADDONLY, OVERWRITE, MIXED;

    static MergeStrategy parse(String strategy) throws StatusException {
        return switch (strategy.toLowerCase(Locale.ROOT)) {
            case "addonly" -> ADDONLY;
            case "overwrite" -> OVERWRITE;
            case "mixed" -> MIXED;
            default -> throw new StatusException("Unknown merge strategy: " + strategy);
        };
    }
}
