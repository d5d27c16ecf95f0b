package seltato;

import java.io.Serializable;

/**
 * The request to delete a certificate of a trusted CA by its database id.
 */
public class TrustedCaDeleteRequest implements Serializable {

    private static final long serialVersionUID = 2954108763325117605L;

    /**
     * deleteCertificate widens this to Long and requires it to be set.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
