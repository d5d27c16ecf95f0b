/*
 * Tracks an eID session's progress; handleRedirect refuses sessions already SUCCESSFUL or FAILED.
 */
package seltato;

public enum EidSessionState
{
    NOT_YET_STARTED,
    USER_OPENED_STARTING_PAGE,
    EID_CLIENT_READ_REQUEST,
    SUCCESSFUL,
    FAILED
}
