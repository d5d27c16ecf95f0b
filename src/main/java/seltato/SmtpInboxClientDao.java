/*
 * EntityDao specialised to SmtpInboxClient entities; it adds no methods of its own.
 */
package seltato;

import welroren.secpki.bo.SmtpInboxClient;

public interface SmtpInboxClientDao extends EntityDao<SmtpInboxClient> {
}
