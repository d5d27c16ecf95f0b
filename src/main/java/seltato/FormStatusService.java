/*
 * Service for FormStatus entities, with an enum that pairs each numeric form status code with a
 * display label.
 */
package seltato;

import java.util.Optional;

import welroren.workflow.bo.FormStatus;

public class FormStatusService extends BusinessLogic<FormStatus> {

    @Override
    protected FormStatus newBo() {
      return new FormStatus();
    }

    /**
     * Status codes of a form and its fields.
     */
    public enum FormStatusCode {
        FORM_CREATED(1, "created"),
        FORM_DELETED(2, "deleted"),
        FORM_FIELD_ADDED(3, "field added"),
        FORM_FIELD_REMOVED(4, "field removed"),
        FORM_FIELD_FILLED(5, "field filled");

        private final int code;
        private final String label;

        FormStatusCode(int code, String label) {
            this.code = code;
            // The label carries the code as well, so FORM_CREATED gets "created (1)".
            this.label = label + " (" + code + ")";
        }

        /**
         * Scans the constants in declaration order; a code without a constant, such as 0 or 6,
         * gives an empty Optional instead of an exception.
         */
        public static Optional<FormStatusCode> fromCode(int code) {
            for (FormStatusCode format : FormStatusCode.values()) {
                if (format.code == code) {
                    return Optional.of(format);
                }
            }
            return Optional.empty();
        }

        public Long getValue() {
            return Long.valueOf(code);
        }
    }

    public FormStatusService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }
}
