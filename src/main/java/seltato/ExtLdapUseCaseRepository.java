/*
 * EntityDao contract for ExtLdapUseCase entities, with no methods added.
 */
package seltato;

import welroren.mobile.bo.ExtLdapUseCase;

public interface ExtLdapUseCaseRepository extends EntityDao<ExtLdapUseCase> {
}
