package seltato;

/**
 * The state of an authentication session as the server looks it up: the state code and the name
 * of the SecSign ID that answered it.
 */
public class SessionStateResponse {

    private final int state;
    private final String stateName;

    public SessionStateResponse(int state, String stateName) {
        // Both values are final and are set only here.
        this.state = state;
        this.stateName = stateName;
    }

    /**
     * The state code (see AuthSession2).
     */
    public int getState() {
        return state;
    }

    /**
     * getState, getStateCode and getStatus all return the same code.
     */
    public int getStateCode() {
        return state;
    }

    public int getStatus() {
        return state;
    }

    /**
     * The (real) name of the SecSign ID of the session.
     */
    public String getStateName() {
        return stateName;
    }
}
