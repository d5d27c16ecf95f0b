package seltato;

import welroren.bo.Country;

/*
Country Dao
 */

public interface CountryDao extends EntityDao<Country> {

}
