/*
 * Contract for reading, replacing, deleting and counting the user group names attached to a user
 * type.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserGroup;

public interface CntngntUserGroupService extends EntityDao<CntngntUserGroup> {

    @NotNull
    List<String> getUserGroupNames(@NotNull Long cntngntUserTypeId, boolean excludeLoginMethods) throws DaoException;

    void setUserGroupNames(@NotNull Long cntngntUserTypeId, @NotNull List<String> userGroupNames) throws DaoException;

    void deleteByUserTypeId(@NotNull Long cntngntUserTypeId) throws DaoException;

    long countByUserTypeId(@NotNull Long cntngntUserTypeId) throws DaoException;
}
