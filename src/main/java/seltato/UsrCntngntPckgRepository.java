package seltato;

import welroren.user.bo.UsrCntngntPckg;

/**
 * Data Access Object for user contingent data.
 */

public interface UsrCntngntPckgRepository extends EntityDao<UsrCntngntPckg> {

}
