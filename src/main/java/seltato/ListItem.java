package seltato;

/**
 * One entry of a list of choices, such as a placeholder that a mail pattern of a type may use.
 */
public class ListItem extends TransferObject {

    /**
     * Keep this fixed while the serialized form has to stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
