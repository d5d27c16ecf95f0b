/*
 * Turns a stored TrustedCA into a transfer object, and that into a map with lower-case keys.
 * fromTrustedCA copies the CA's fields, asks the application's trusted CA store whether the CA is
 * trusted and makes sure a check configuration exists. toMap starts from the generic reflective
 * map and then adds the fields, the URLs and the certificates, with the URLs and certificates each
 * keyed by id.
 */
package seltato;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

public class TrustedCATO extends TransferObject
{
	private static final long serialVersionUID = -6596293403158029646L;
	private Long caId;
	private String name;
	private String subject;
	private String issuer;
	private Long validFrom;
	private Long validUntil;
	private List<TrustedCAURL> urls;
	private List<TrustedCACerts> cacerts;
	private Integer trustLevel;
	private Boolean trusted;
	private OrgCACheckConf checkConfig;

	public static Map<String, Object> toMap(@NotNull TrustedCATO to)
	{
		// The explicit puts below overwrite any same-named keys that the generic reflective map
		// produced.
		Map<String, Object> result = TransferObject.toMap(to);
		result.put("name", to.name);
		result.put("subject", to.subject);
		result.put("issuer", to.issuer);
		result.put("validfrom", to.validFrom);
		result.put("validuntil", to.validUntil);
		result.put("trusted", to.trusted);
		result.put("trustlevel", to.trustLevel);
		// the list of trust centres checks and puts first the centres the organisation trusts
		result.put("active", Boolean.TRUE.equals(to.trusted) ? 1 : 0);
		// A null trusted flag counts as untrusted, giving active 0 and customerca false.
		result.put("customerca", Boolean.TRUE.equals(to.trusted));
		if (to.urls != null) {
			// LinkedHashMap keeps the list order; entries that share an id collapse to the last
			// one. HashMap::putAll only combines partial results in a parallel stream.
			result.put("urls", to.urls.stream().collect(LinkedHashMap::new, (m, u) -> m.put(String.valueOf(u.getId()), TrustedCATO.urlToMap(u)), HashMap::putAll));
		}
		if (to.cacerts != null) {
			result.put("cacerts", to.cacerts.stream().collect(LinkedHashMap::new, (m, c) -> m.put(String.valueOf(c.getId()), TrustedCATO.certToMap(c)), HashMap::putAll));
		}
		if(to.checkConfig != null){
			result.put("cacheckconf",BusinessLogic.boToMap(to.checkConfig));
		}

		return result;
	}

	public static TrustedCATO fromTrustedCA(TrustedCA ca)
	{
		TrustedCATO to = new TrustedCATO();
		to.caId = ca.getId();
		to.name = ca.getName();
		to.subject = ca.getSubject();
		to.issuer = ca.getIssuer();
		to.validFrom = ca.getValidFrom();
		to.validUntil = ca.getValidUntil();
		// intValue keeps only the low 32 bits of the id, and a null id throws
		// NullPointerException.
		to.trusted = AppContext.getInstance().getTrustedCaStore().isTrusted(ca.getId().intValue());
		// Only a flag of exactly TRUE gives 1; false or null gives 0.
		to.trustLevel = Boolean.TRUE.equals(ca.getTrustLevelFlag()) ? 1 : 0;
		to.urls = ca.getUrls();
		to.cacerts = ca.getCaCerts();
		if(ca.getCheckConf() != null){
			to.checkConfig = ca.getCheckConf();
		}else{
			// Without a stored check config, a fresh one with check mode -1 is used, so toMap
			// always emits cacheckconf for objects built here.
			to.checkConfig =new OrgCACheckConf();
			to.checkConfig.setCheckMode(-1L);
		}

		return to;
	}

	private static Map<String, Object> urlToMap(TrustedCAURL u)
	{
		Map<String, Object> m = BusinessLogic.boToMap(u);
		m.put("url", u.getUrl());
		return m;
	}

	private static Map<String, Object> certToMap(TrustedCACerts c)
	{
		Map<String, Object> m = BusinessLogic.boToMap(c);
		// These puts overwrite any same-named keys that boToMap produced.
		m.put("serialNumber", c.getSerialNumber());
		m.put("holder", c.getHolder());
		m.put("issuer", c.getIssuer());
		m.put("validfrom", c.getValidFrom());
		m.put("validuntil", c.getValidUntil());
		m.put("revocationdate", c.getRevocationDate());
		m.put("revocreasontypeid", c.getRevocReasonTypeId());
		// The fingerprint is computed over the certificate bytes on every call and emitted as hex
		// text.
		Sha1Digest sha1 = new Sha1Digest();
		sha1.update(c.getCertificate());
		m.put("sha1-fingerprint", HexUtil.toHex(sha1.digest()));
		return m;
	}

	public Long getCaId()
	{
		return this.caId;
	}
}
