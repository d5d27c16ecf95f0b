/*
 * Decides whether one signature condition applies to a message, given a condition tag, a value and
 * the attachment, subject, sender and recipients. The tag is compared case-insensitively, and an
 * unknown tag raises a StatusException instead of returning false.
 */
package seltato;

import java.util.Objects;

public class SignatureConditionMatcher {

    public static boolean matches(String conditionTag, String conditionValue, MimePart attachment, String subject, String from, String[] to) throws StatusException {
        conditionTag = Objects.requireNonNull(conditionTag).toLowerCase();
        boolean condition;

        // A value wrapped in double quotes is unquoted first, so "\"*.pdf\"" is matched as *.pdf.
        // A value that is exactly one quote character passes both checks, so substring(1, 0)
        // throws.
        if (conditionValue.startsWith("\"") && conditionValue.endsWith("\"")) {
            conditionValue = conditionValue.substring(1, conditionValue.length() - 1);
        }

        switch (conditionTag) {
            case "mimetype":
                condition = conditionValue.equalsIgnoreCase(attachment.getMimeType());
                break;
            case "filename":
                String filename = attachment.getFileName();
                // When the attachment has no file name, its name is used instead. If both are null
                // the condition is false.
                if (null == filename) {
                    filename = attachment.getName();
                }
                if (null != filename) {
                    condition = StringUtils.matchesPattern(filename, conditionValue, true);
                } else {
                    condition = false;
                }
                break;
            case "subject":
                condition = StringUtils.matchesPattern(subject, conditionValue, true);
                break;
            case "sender":
                condition = StringUtils.matchesPattern(from, conditionValue, true);
                break;
            case "recipient":
                condition = false;
                // A null recipient array counts as no recipients, so the condition stays false.
                // Otherwise the condition holds if any one recipient matches the pattern.
                int t = null == to ? 0 : to.length;
                for (int j = 0; j < t; j++) {
                    condition = condition || StringUtils.matchesPattern(to[j], conditionValue, true);
                }
                break;
            default:
                throw new StatusException("Unknown e-mail signature condition: '" + conditionTag + "'.");
        }
        return condition;
    }
}
