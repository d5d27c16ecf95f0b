package seltato;

import welroren.user.bo.IpBlockConfig;

/**
 * Typed EntityDao view of IpBlockConfig, implemented by IpBlockConfigRepositoryImpl.
 */
public interface IpBlockConfigRepository extends EntityDao<IpBlockConfig> {

	// empty interface just implementing correct typing for Abstract Crud Service

}
