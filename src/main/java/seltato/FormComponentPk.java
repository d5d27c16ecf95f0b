/*
 * Composite key made of a form id and a sequence number, with value equality so that it can be
 * used as a map or set key. equals and hashCode both use exactly these two fields and compare them
 * null-safely through Objects. of is a static factory that gives the same result as the
 * constructor.
 */
package seltato;

import java.util.Objects;

/**
 * Primary key of a form component object.
 */
public class FormComponentPk extends TransferObject {

    private static final long serialVersionUID = 20250221001L;

    private Long formId;

    private Integer sequence;

    public FormComponentPk(final Long formId, final Integer sequence) {
        super();
        this.formId = formId;
        this.sequence = sequence;
    }

    /**
     * @return the sequence
     */
    public Integer getSequence() {
        return this.sequence;
    }

    public static FormComponentPk of(final Long formId, final Integer sequence) {
        return new FormComponentPk(formId, sequence);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formId, sequence);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes, rather than using instanceof, means that an instance of a subclass is
        // never equal to a plain key with the same values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FormComponentPk other = (FormComponentPk) obj;
        return Objects.equals(formId, other.formId) && Objects.equals(sequence, other.sequence);
    }

    @Override
    public String toString() {
        return "FormComponentPK [_formId=" + formId + ", _sequence=" + sequence + "]";
    }

}
