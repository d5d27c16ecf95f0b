package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the condition of a signing or encryption rule of the SMTP gateway against a part of a
 * mail. A condition is a list of alternatives separated by "or" (or "||"), each a list of terms
 * separated by "and" (or "&&"); a term is tag=value with the tags mimetype, filename, subject,
 * sender and recipient (see {@link SignatureConditionMatcher}); "!" before a term negates it.
 * Example: {@code sender="*@example.com" and filename="*.pdf" or subject="[sign]*"}. An empty
 * condition matches every part.
 */
public final class ConditionEvaluator {

    /**
     * "or" needs whitespace on both sides, so a word that contains it, such as "order", does not
     * split; "||" needs none. Case is ignored.
     */
    private static final Pattern OR = Pattern.compile("\\s+or\\s+|\\|\\|", Pattern.CASE_INSENSITIVE);
    private static final Pattern AND = Pattern.compile("\\s+and\\s+|&&", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the negation, group 2 the tag and group 3 the value. A quoted value keeps its
     * quotes and cannot contain a quote itself.
     */
    private static final Pattern TERM = Pattern.compile("\\s*(!)?\\s*([A-Za-z]+)\\s*=\\s*(\"[^\"]*\"|\\S+)\\s*");

    private ConditionEvaluator() {
    }

    /**
     * @return whether the part (with the mail's subject, sender and recipients) meets the condition
     * @throws StatusException if the condition is malformed or names an unknown tag
     */
    public static boolean evaluate(String condition, MimePart part, String subject, String from, String[] to)
            throws StatusException {
        if (condition == null || condition.trim().isEmpty()) {
            return true;
        }
        // Alternatives are split first, so "and" binds tighter than "or". The first alternative
        // whose terms all hold decides.
        for (String alternative : splitOutsideQuotes(condition, OR)) {
            boolean all = true;
            for (String term : splitOutsideQuotes(alternative, AND)) {
                Matcher m = TERM.matcher(term);
                // An empty alternative or term, as in a trailing "or", also fails here.
                if (!m.matches()) {
                    throw new StatusException("Malformed e-mail condition term '" + term.trim() + "' in '" + condition + "'.");
                }
                boolean result = SignatureConditionMatcher.matches(m.group(2), m.group(3), part, subject, from, to);
                if (m.group(1) != null) {
                    result = !result;
                }
                if (!result) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits at the separators that are not inside double quotes.
     */
    private static List<String> splitOutsideQuotes(String text, Pattern separator) {
        List<String> parts = new ArrayList<>();
        Matcher m = separator.matcher(text);
        int start = 0;
        int searchFrom = 0;
        while (m.find(searchFrom)) {
            // An even number of quotes before the match means it lies outside a quoted value.
            // Example: in subject="x or y", one quote precedes " or ", so no split is made there.
            if (quotesBefore(text, m.start()) % 2 == 0) {
                parts.add(text.substring(start, m.start()));
                start = m.end();
            }
            searchFrom = m.end();
            if (searchFrom >= text.length()) {
                break;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static int quotesBefore(String text, int end) {
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '"') {
                count++;
            }
        }
        return count;
    }
}
