/*
 * Typed EntityDao for IpBlockLog entities that declares nothing further.
 */
package seltato;

import welroren.user.bo.IpBlockLog;

public interface IpBlockLogDao extends EntityDao<IpBlockLog> {

}
