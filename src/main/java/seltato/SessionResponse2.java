/*
 * A BaseAuthSession that only passes code and version to its parent.
 */
package seltato;

public class SessionResponse2 extends BaseAuthSession {

    public SessionResponse2(int code, int version) {
        super(code, version);
    }
}
