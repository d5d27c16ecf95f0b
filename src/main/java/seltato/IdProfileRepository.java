package seltato;

import welroren.user.bo.IdProfile;

/**
 * Typed EntityDao view of IdProfile, implemented by IdProfileRepositoryImpl.
 */
public interface IdProfileRepository extends EntityDao<IdProfile> {

	// empty interface just implementing correct typing for Abstract Crud Service
	
}
