/*
 * EntityDao specialised to SmtpInboxConfig entities; it adds no methods of its own.
 */
package seltato;

import welroren.secpki.bo.SmtpInboxConfig;

public interface SmtpInboxConfigDao2 extends EntityDao<SmtpInboxConfig> {
}
