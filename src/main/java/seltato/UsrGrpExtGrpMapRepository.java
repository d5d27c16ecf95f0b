package seltato;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * Data Access Object for user group mapping data.
 */

public interface UsrGrpExtGrpMapRepository extends EntityDao<UsrGrpExtGrpMap> {

}
