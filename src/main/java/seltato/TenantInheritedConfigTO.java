/*
 * Describes how one named configuration is inherited for an organisation, built either from a
 * request map or from a stored OrgInheritConfig. Both factories pass the org, name, inheritance
 * type and the visible and editable flags to the constructor. The constructor fills the remaining
 * flags and texts from the config's handler and may override the type. All fields are final, so an
 * instance does not change after construction.
 */
package seltato;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

public class TenantInheritedConfigTO extends TransferObject implements SeltaToMarker
{
	private static final long serialVersionUID = 20250731001L;
	@NotNull
	private final Long orgId;
	@NotNull
	private final String configName;
	@NotNull
	private final Long inheritanceType;
	@NotNull
	private final Boolean visible;
	@NotNull
	private final Boolean required;
	@NotNull
	private final Boolean inherited;
	@NotNull
	private final Boolean editable;
	@NotNull
	private final Boolean multiSelect;
	@NotNull
	private final Boolean readOnly;
	private final String defaultValue;
	private final String description;

	@NotNull
	public static TenantInheritedConfigTO fromMap(@NotNull Long orgId, @NotNull String configName, Map<String, Object> values)
	{
		// When the map has no inheritancetype value the type falls back to 1; for example,
		// {visible: true} gives type 1 before the constructor's system-managed check.
		return new TenantInheritedConfigTO(orgId, configName,
				SoapRequestUtils.orElseGetSupplied(MapValues.getLong(values, new String[]{"inheritancetype"}), () -> 1L),
				MapValues.getBoolean(values, "visible"),
				MapValues.getBoolean(values, "editable"));
	}

	@NotNull
	public static TenantInheritedConfigTO fromConfig(@NotNull OrgInheritConfig config)
	{
		return new TenantInheritedConfigTO(config.getOrgId(), config.getConfigName(), config.getInheritanceType(),
				config.getVisible(), config.getEditable());
	}

	public TenantInheritedConfigTO(@NotNull Long orgId, @NotNull String configName, @NotNull Long inheritanceType, @NotNull Boolean visible, @NotNull Boolean editable)
	{
		this.orgId = Objects.requireNonNull(orgId, "Cannot create TenantInheritedConfigTO. OrgId is null.");
		this.configName = Objects.requireNonNull(configName, "Cannot create TenantInheritedConfigTO. Config name is null.");
		this.visible = visible;
		this.editable = editable;

		// The handler has to be looked up before the type is set, because the inheritance type
		// below depends on whether it is system managed.
		OrgConfigHandler val = OrgTenantUtils.getStore(ConfigName.fromName(configName));
		this.multiSelect = val.isDeletable();
		this.required = val.isEditable();
		this.inherited = val.isNotSystemManaged();
		this.readOnly = val.isReadOnly();
		this.defaultValue = val.getDisplayName();
		this.description = val.getDescription();

		// Configs that are system managed always use inheritance type 1
		if (!val.isNotSystemManaged()) {
			this.inheritanceType = 1L;
		} else {
			// For a config that is not system managed, a null type throws NullPointerException. A
			// system-managed config ignores the given type, so passing 3 still makes
			// isDefaultInherit true.
			this.inheritanceType = Objects.requireNonNull(inheritanceType, "Cannot create TenantInheritedConfigTO. Inheritance type is null.");
		}
	}

	@Override
	public int hashCode()
	{
		// Hashes by config name alone, so objects for the same name in different organisations
		// share a hash.
		return this.configName.hashCode();
	}

	@NotNull
	public String getConfigName()
	{
		return this.configName;
	}

	@NotNull
	public Long getInheritanceType()
	{
		return this.inheritanceType;
	}

	@NotNull
	public Boolean getVisible()
	{
		return this.visible;
	}

	@NotNull
	public Boolean getEditable()
	{
		return this.editable;
	}

	/**
	 * Types 3, 2 and 1 are each tested by exact value; any other number makes all three checks
	 * false.
	 */
	public boolean isOrgInherit()
	{
		return (this.inheritanceType.longValue() == 3L);
	}

	public boolean isTenantInherit()
	{
		return (this.inheritanceType.longValue() == 2L);
	}

	public boolean isDefaultInherit()
	{
		return (this.inheritanceType.longValue() == 1L);
	}
}
