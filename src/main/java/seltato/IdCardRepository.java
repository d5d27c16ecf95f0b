package seltato;

import welroren.user.bo.IdCard;

/**
 * Typed EntityDao view of IdCard, implemented by IdCardRepositoryImpl.
 */
public interface IdCardRepository extends EntityDao<IdCard> {

	// empty interface just implementing correct typing for Abstract Crud Service
	
}
