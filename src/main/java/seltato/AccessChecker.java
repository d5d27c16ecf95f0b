package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class AccessChecker extends SecPKIResponse {
    /**
     * Keep this value fixed so serialized responses stay readable across builds.
     */
    private static final long serialVersionUID = 100009l;
    private List<ValueHolder> notifications;

    public AccessChecker() { }

    public AccessChecker(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public List<ValueHolder> getNotifications() {
        return notifications;
    }

}
