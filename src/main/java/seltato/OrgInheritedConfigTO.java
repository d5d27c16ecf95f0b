/*
 * Groups one organisation's inherited-configuration entries by config name, alongside its parent
 * org id. create filters a set that holds entries for many organisations down to those of orgId,
 * and converts each one through TenantInheritedConfigTO.fromConfig.
 */
package seltato;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

public class OrgInheritedConfigTO extends TransferObject
{
	private static final long serialVersionUID = 20250414001L;
	private Long orgId;
	private Long parentOrgId;
	private Map<String, TenantInheritedConfigTO> inheritedConfigs;

	private static Map<String, TenantInheritedConfigTO> buildInheritedConfigs(@NotNull Set<OrgInheritConfig> configs, @NotNull Long orgId)
	{
		// Collectors.toMap throws IllegalStateException if two kept entries share a config name,
		// so the set may hold at most one entry per name for this org.
		return configs.stream()
				.filter(e -> SoapRequestUtils.bothNonNullEqual(e.getOrgId(), orgId))
				.map(TenantInheritedConfigTO::fromConfig)
				.collect(Collectors.toMap(TenantInheritedConfigTO::getConfigName, Function.identity()));
	}

	public static OrgInheritedConfigTO create(@NotNull Long orgId, Long parentOrgId, @NotNull Set<OrgInheritConfig> allOrgInheritedConfigs)
	{
		OrgInheritedConfigTO to = new OrgInheritedConfigTO();
		to.setOrgId(orgId);
		to.setParentOrgId(parentOrgId);
		to.setInheritedConfigs(buildInheritedConfigs(allOrgInheritedConfigs, orgId));
		return to;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setParentOrgId(Long parentOrgId)
	{
		this.parentOrgId = parentOrgId;
	}

	@NotNull
	public Map<String, TenantInheritedConfigTO> getInheritedConfigs()
	{
		if (this.inheritedConfigs == null) {
			// Never returns null. Before any set the result is an empty map; after a set it is a
			// read-only view of the held map, and put or remove on it throws
			// UnsupportedOperationException.
			return Collections.emptyMap();
		} else {
			return Collections.unmodifiableMap(this.inheritedConfigs);
		}
	}

	public void setInheritedConfigs(Map<String, TenantInheritedConfigTO> inheritedConfigs)
	{
		this.inheritedConfigs = inheritedConfigs;
	}
}
