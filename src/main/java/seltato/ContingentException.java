/*
 * Builds checked exceptions for failed user-contingent checks. Each exception carries an error
 * type, whose code string getCode returns, and a map that pairs placeholder keys such as "%type%"
 * with the values used in its English message. Package-level factory methods create one exception
 * per error type: each builds the message through the private constructor, sets the type, then
 * swaps in its own replacement map. The public constructor wraps a cause, keeps the default type
 * and holds only a "%msg%" entry.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ContingentException extends Exception {

    private static final long serialVersionUID = -7848626118852497708L;

    /**
     * Defaults to OTHER_CONTIGNENT_EXCEPTION. Only the factory methods change it, through the
     * private setter, so an exception from the public constructor always reports this default
     * code.
     */
    private ContingentErrorType contingentErrorType = ContingentErrorType.OTHER_CONTIGNENT_EXCEPTION;
    /**
     * Maps placeholder keys of the form %name% to the values placed in the message. Each factory
     * method replaces the whole map after construction.
     */
    private Map<String, String> replacements;

    /**
     * Private, so instances come only from the factory methods or from the public constructor with
     * a cause. The "%msg%" entry set here is discarded as soon as a factory installs its own map.
     */
    private ContingentException(@NotNull String msg) {
        super(msg);
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%msg%", msg);
        this.replacements = replacements;
    }

    /**
     * Keeps the default error type and a replacement map whose only key is "%msg%", holding the
     * same text as the message.
     */
    public ContingentException(@NotNull String msg, @NotNull Throwable e) {
        super(msg, e);
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%msg%", msg);
        this.replacements = replacements;
    }

    /**
     * Each error type carries a fixed code string, handed out through getCode of the exception.
     */
    public enum ContingentErrorType {
        CONTINGENT_EXHAUSTED_CHECK("71000589"), CONTINGENT_EXHAUSTED_UPDATE("71000590"), NO_USER_CONTINGENT_ASSIGNED(
                "71000591"), NO_VALID_PACKAGE("71000592"), USER_NOT_CONFIRMED("71000593"), OTHER_CONTIGNENT_EXCEPTION(
                "71000594");
        private final String code;

        ContingentErrorType(@NotNull String code) {
            this.code = code;
        }

        public @NotNull String getCode() {
            return this.code;
        }
    }

    /**
     * @param contingentErrorType the contingentErrorType to set
     */
    private final void setContingentErrorType(@NotNull ContingentErrorType contingentErrorType) {
        this.contingentErrorType = Objects.requireNonNull(contingentErrorType, "the contingent error type is null");
    }

    /**
     * @return the code
     */
    public @NotNull String getCode() {
        // Code of the current error type. The setter rejects null and the field starts non-null,
        // so this call cannot fail on a missing type.
        return this.contingentErrorType.getCode();
    }

    public @NotNull Map<String, String> getReplacements() {
        // Returns the stored map itself, so a caller that changes it also changes what later calls
        // see.
        return replacements;
    }

    private final void setReplacements(@NotNull Map<String, String> replacements) {
        this.replacements = Objects.requireNonNull(replacements, "cant set replacements because it is null");
    }

    /**
     * Message, type and replacement values all come from the same arguments. For example,
     * sumOfStillAvailable 2 and updateToCheck 5 give "%sumOfStillAvailable%" mapped to "2" and
     * "%updateToCheck%" mapped to "5". A null Long only shows as "null" in the message but throws
     * NullPointerException at toString.
     */
    static @NotNull ContingentException exhaustedOnCheck(@NotNull String type, @NotNull Long sumOfStillAvailable,
            @NotNull Long updateToCheck) {
        final ContingentException contingentException = new ContingentException("The remaining quota in your user "
                + "contingent for " + type + " is " + sumOfStillAvailable + ". Your requests with the change of "
                + updateToCheck + " can't be processed until you increase your contingent.");
        contingentException.setContingentErrorType(ContingentErrorType.CONTINGENT_EXHAUSTED_CHECK);
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%type%", type);
        replacements.put("%sumOfStillAvailable%", sumOfStillAvailable.toString());
        replacements.put("%updateToCheck%", updateToCheck.toString());
        contingentException.setReplacements(replacements);
        return contingentException;
    }

    /**
     * valueToConsume is a primitive, so String.valueOf supplies its replacement value; the message
     * has no remaining-quota figure, unlike exhaustedOnCheck.
     */
    static @NotNull ContingentException exhaustedOnUpdate(@NotNull String type, long valueToConsume) {
        final ContingentException contingentException = new ContingentException("The remaining quota in your user "
                + "contingent for " + type + " is not enough to proceed. Your requests " + "with the remaining change of "
                + valueToConsume + " can't be processed until you increase your contingent.");
        contingentException.setContingentErrorType(ContingentErrorType.CONTINGENT_EXHAUSTED_UPDATE);
        final Map<String, String> replacements = new HashMap<>();
        replacements.put("%type%", type);
        replacements.put("%valueToConsume%", String.valueOf(valueToConsume));
        contingentException.setReplacements(replacements);
        return contingentException;
    }

    /**
     * The three factories without arguments install an empty map, so callers find no placeholders
     * for them, not even "%msg%".
     */
    static @NotNull ContingentException noValidPackage() {
        final ContingentException contingentException = new ContingentException("There are no valid packages in "
                + "your contingent.");
        contingentException.setContingentErrorType(ContingentErrorType.NO_VALID_PACKAGE);
        contingentException.setReplacements(new HashMap<>());
        return contingentException;
    }

    static @NotNull ContingentException noUserContingentAssigned() {
        final ContingentException contigentException = new ContingentException("No contingent found to sign or identify.");
        contigentException.setContingentErrorType(ContingentErrorType.NO_USER_CONTINGENT_ASSIGNED);
        contigentException.setReplacements(new HashMap<>());
        return contigentException;
    }

    static @NotNull ContingentException userNotConfirmed() {
        final ContingentException contingentException = new ContingentException("The pending contingent invitation is " +
                "not confirmed yet. The user is not allowed to sign or identify.");
        contingentException.setContingentErrorType(ContingentErrorType.USER_NOT_CONFIRMED);
        contingentException.setReplacements(new HashMap<>());
        return contingentException;
    }

}
