package seltato;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Typed EntityDao view of GenericUserGroup, implemented by GenericUserGroupRepositoryImpl.
 */
public interface GenericUserGroupRepository extends EntityDao<GenericUserGroup> {

	// empty interface just implementing correct typing for Abstract Crud Service
	
}
