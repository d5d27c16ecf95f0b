package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer object for documents.
 *
 */
public class Document2 extends TransferObject {

    private static final long serialVersionUID = 20220324001L;

    /**
     * The boxed fields all start null until their setters are called.
     */
    private Long id;

    private Boolean signed;

    /**
     * Starts empty and has no setter, so getFiles is never null. The live list is returned, and
     * addFile appends without checking for duplicates.
     */
    private List<DocumentFile> files = new ArrayList<>();

    private String name;

    private Long number;

    private Long length;

    private Long owner;

    /**
     * @return the signed
     */
    public Boolean getSigned() {
        return this.signed;
    }

    /**
     * Whether the upload of this document is required: the flag that {@link #getSigned()} holds
     * for upload documents.
     */
    public Boolean isRequired() {
        return this.signed;
    }

    /**
     * @return the files
     */
    public List<DocumentFile> getFiles() {
        return this.files;
    }

    /**
     * @param signed the signed to set
     */
    public void setSigned(final Boolean signed) {
        this.signed = signed;
    }

    public String getName() {
        return this.name;
    }

    public Long getId() {
        return this.id;
    }

    public Long getNumber() {
        return this.number;
    }

    public void addFile(final DocumentFile file) {
        this.files.add(file);
    }

    /**
     * @param length the length to set
     */
    public void setLength(final Long length) {
        this.length = length;
    }

    /**
     * @param owner the owner to set
     */
    public void setOwner(final Long owner) {
        this.owner = owner;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param number the number to set
     */
    public void setNumber(final Long number) {
        this.number = number;
    }

    /**
     * @param id the id to set
     */
    public void setId(final Long id) {
        this.id = id;
    }

}
