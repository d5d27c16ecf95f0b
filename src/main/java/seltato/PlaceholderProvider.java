package seltato;

/**
 * A signer of a workflow step given by a placeholder that is filled when the workflow runs (an
 * e-mail address, a signature URL, ...). It maps its placeholders to their values for the mails
 * of the step; by default it provides none.
 */
public abstract class PlaceholderProvider extends SignerImportBase {

    /**
     * The e-mail address of the signer behind the placeholder: the address set as description,
     * else the name.
     */
    public String getEmailAddress() {
        String description = getDescription();
        // An empty description falls back to the name, just as a null one does.
        return description != null && !description.isEmpty() ? description : getName();
    }
}
