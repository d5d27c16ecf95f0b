/*
 * Declares one boolean check over a userIdId and an int flag id.
 */
package seltato;

public interface UserIdFlagChecker {

    boolean checkUserIdFlag(Long userIdId, int userIdFlagId) throws StatusException;

}
