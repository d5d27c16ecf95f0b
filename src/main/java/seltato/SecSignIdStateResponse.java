package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The response to asking a server about the state of a SecSign ID.
 *
 */
public class SecSignIdStateResponse extends SecPKIResponse {

    /** The serialVersionUID for this class. */
    private static final long serialVersionUID = 20200313001L;

    /** The state. */
    private int state = 0;

    /** The state name. */
    private String stateName;

    /** The name of the SecSign ID of the session. */
    private String userName;

    /**
     * Constructor
     */
    public SecSignIdStateResponse() {
    }

    /**
     * Constructor
     * 
     * @param statusCode
     *     The status code of the response.
     * @param statusMsg
     *     The status message of the response.
     */
    public SecSignIdStateResponse(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    /**
     * @return
     *     The state.
     */
    public int getState() {
        // Stays 0 until setState is called, and describeState reports 0 as "none".
        return state;
    }

    /**
     * @param state
     *     The state.
     */
    public void setState(int state) {
        // Any int is accepted; describeState reports values outside 0 to 8 as "undefined".
        this.state = state;
    }

    /**
     * @return
     *     The state name.
     */
    public String getStateName() {
        // Null until setStateName is called; it is not derived from the numeric state.
        return stateName;
    }

    /**
     * The state name.
     * 
     * @param stateName
     *     The state name.
     */
    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /** @return The name of the SecSign ID of the session, null when unknown. */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns a readable description of the given state.
     * 
     * @param state
     *     The state value.
     * @return
     *     The description, or "undefined" for an unknown state.
     */
    public static String describeState(int state) {
        // Only 0 to 8 have names, for example 3 gives "accepted"; any other value, negative ones
        // included, falls through to "undefined".
        switch (state) {
            case 0:
                return "none";
            case 1:
                return "pending";
            case 2:
                return "expired";
            case 3:
                return "accepted";
            case 4:
                return "denied";
            case 5:
                return "suspended";
            case 6:
                return "canceled";
            case 7:
                return "fetched";
            case 8:
                return "invalid";
            default:
                return "undefined";
        }
    }
}
