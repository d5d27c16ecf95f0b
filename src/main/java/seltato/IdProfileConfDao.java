package seltato;

import java.util.Objects;

import welroren.user.bo.IdProfileConf;

@ServiceBinding(IdProfileConfService.class)
public class IdProfileConfDao extends BusinessLogic<IdProfileConf>
{
	/**
	 * Create a default id profile configuration object with default configurations.
	 * This id config object is not yet stored persistently.
	 * 
	 * @param orgId organization id
	 * @return default configuration
	 */
	public static IdProfileConf createDefaultConfig(final Long orgId)
	{
		// The returned object is not stored; the caller must persist it.
		Objects.requireNonNull(orgId, "Cannot create a default idprofile config. orgId is null.");
		
		// create new object
		final IdProfileConf conf = new IdProfileConf();
		
		// set the org id
		conf.setOrgId(orgId);
		
		// special for id profile config: set all attributes to default values
		conf.setAllFieldsToDefaults();
		
		// set the index field values
		conf.setIndexFieldsValues();
		
		return conf;
	}
	
	/**
	 * Instantiates a new id profile config dao.
	 * 
	 * @param ctx the ctx
	 * @param pt the pt
	 */
	@ServiceBinding(IdProfileConfService.class)
	public IdProfileConfDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected IdProfileConf newBo()
	{
		return new IdProfileConf();
	}
}
