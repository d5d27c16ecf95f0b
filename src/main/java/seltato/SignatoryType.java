/*
 * Classifies signatories into three kinds, each tied to a theme message key. fromCode maps integer
 * codes: 1 becomes REVIEWER, the listed group of codes becomes SIGNER, and any other code yields
 * an empty Optional.
 */
package seltato;

import java.util.Optional;

public enum SignatoryType {

    SIGNER("80000123"),

    REVIEWER("81001128"),

    PLACEHOLDER("80000277");

    private final String messageKey;

    SignatoryType(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * PLACEHOLDER is not produced by this method for any code.
     */
    public static Optional<SignatoryType> fromCode(int code) {
        switch (code) {
            case 1:
                return Optional.of(REVIEWER);
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 17:
            case 18:
            case 21:
            case 24:
            case 25:
                return Optional.of(SIGNER);
            default:
                return Optional.empty();
        }
    }
}
