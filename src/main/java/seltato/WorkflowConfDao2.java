/*
 * Serves as the data access class for WorkflowConf and provides two static helpers.
 * buildFeatureMask assembles a character mask from the licence configuration on first use and
 * keeps it in a static field for every later call. createDefaultConf fills a fresh WorkflowConf
 * for one organisation with fixed defaults, some of them read from the public static Integer
 * fields. These fields are not final, so a change to one affects every default configuration
 * created afterwards.
 */
package seltato;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

@UsedBy(service = WorkflowConfigService2.class) public class WorkflowConfDao2 extends BusinessLogic<WorkflowConf>
{
	/**
	 * Each field is read when createDefaultConf runs; see there for which setter receives which
	 * value.
	 */
	public static Integer defaultTimeoutMillis = Integer.valueOf (15000);
	public static Integer maxWaitMillis = Integer.valueOf (600000);
	public static Integer zeroDefault = Integer.valueOf (0);
	public static Integer retentionDays = Integer.valueOf (365);
	public static Integer reminderDays = Integer.valueOf (30);
	public static Integer maxAttempts = Integer.valueOf (-1);
	public static Integer maxOpenSessions = Integer.valueOf (-1);
	public static Integer maxSigners = Integer.valueOf (-1);

	/**
	 * Stays null until the first buildFeatureMask call; afterwards the same string is returned, so
	 * later licence changes are not reflected.
	 */
	private static String cachedFeatureMask = null;

	// Builds the feature bit mask once from the licence settings and caches it.
	public static final String buildFeatureMask ()
	{
		// The mask and the licence lookup are computed only when no cached value exists.
		if (cachedFeatureMask == null)
		{
			final LicenceConfig licenceConfig = AppContext.getInstance ().getLicenceConfig ();
			// The mask is built from a fixed template: the leading character is kept, and the
			// listed positions are set to '1' by index.
			final StringBuilder mask = new StringBuilder ("B000000000000000000000000000000");
			mask.setCharAt (1, '1');
			mask.setCharAt (22, '1');
			mask.setCharAt (19, '1');
			mask.setCharAt (24, '1');
			mask.setCharAt (2, '1'); // Immer an
			mask.setCharAt (3, '1');
			mask.setCharAt (4, '1');
			mask.setCharAt (5, '1');
			mask.setCharAt (21, '1');

			mask.setCharAt (25, '0');

			// The licence checks below only ever set positions to '1'; none of them clears a
			// position set earlier.
			if (licenceConfig.f ())
			{
				mask.setCharAt (18, '1');
				mask.setCharAt (8, '1');
				mask.setCharAt (9, '1');
				mask.setCharAt (17, '1');
			}
			if (licenceConfig.at ())
			{
				mask.setCharAt (20, '1');
			}
			if (licenceConfig.aw ())
			{
				mask.setCharAt (22, '1');
			}

			if (licenceConfig.ax ())
			{
				mask.setCharAt (23, '1');
			}

			cachedFeatureMask = mask.toString ();
		}

		return cachedFeatureMask;
	}

	@UsedBy(service = WorkflowConfigService2.class) public WorkflowConfDao2 (AppContext context, SecAppServerThread pSession)
	{
		super (context, pSession);
	}

	@Override protected WorkflowConf newBo ()
	{
		return new WorkflowConf ();
	}

	/**
	 * Builds the object in memory only, with no database call, so the caller has to persist the
	 * result. modifiedDate is set to the current time.
	 */
	@NotNull public static WorkflowConf createDefaultConf (final Long pOrgId)
	{
		final WorkflowConf conf = new WorkflowConf ();
		conf.setOrgId (pOrgId);
		conf.setModifiedDate (new Date ());

		// With the static defaults unchanged, the check interval is 15000 and the lock duration is
		// 600000.
		conf.setPortfolioCheckInterval (defaultTimeoutMillis);
		conf.setPortfolioLockDuration (maxWaitMillis);

		conf.setPortfolioVirusScanWait (zeroDefault);

		conf.a (Boolean.FALSE);

		conf.b (Boolean.TRUE);

		conf.c (Boolean.TRUE);
		conf.d (Boolean.TRUE);

		conf.e (Boolean.FALSE);

		conf.f (Boolean.TRUE);
		conf.g (Boolean.FALSE);
		conf.h (Boolean.FALSE);

		conf.i (Boolean.FALSE);
		conf.j (Boolean.TRUE);
		conf.k (Boolean.TRUE);
		conf.l (Boolean.FALSE);
		conf.bt (Boolean.FALSE);
		conf.m (Boolean.TRUE);
		conf.n (Boolean.FALSE);
		conf.w (Boolean.TRUE);
		conf.x (Boolean.TRUE);
		conf.o (Boolean.TRUE);
		conf.p (Boolean.TRUE);
		conf.u (Boolean.TRUE);
		conf.v (Boolean.TRUE);
		conf.y (Boolean.TRUE);
		conf.z (Boolean.FALSE);
		conf.ab (Boolean.FALSE);
		conf.ac (Boolean.TRUE);
		conf.ad (Boolean.TRUE);
		conf.ae (Boolean.TRUE);
		conf.af (Boolean.TRUE);
		conf.ah (Boolean.TRUE);
		conf.ai (Boolean.FALSE);

		conf.aj (Boolean.TRUE);

		conf.ak (Boolean.FALSE);
		conf.al (Boolean.FALSE);

		conf.am (Boolean.FALSE);
		conf.an (Boolean.FALSE);

		conf.ao (Boolean.TRUE);

		conf.ap (Boolean.FALSE);

		conf.aq (Boolean.TRUE);

		conf.bl (Boolean.FALSE);

		conf.bm (Boolean.FALSE);

		conf.bn (Boolean.FALSE);

		conf.ar (Boolean.FALSE);

		conf.aw (Boolean.FALSE);

		conf.ax (Boolean.FALSE);
		conf.ay (Boolean.FALSE);
		conf.az (Boolean.FALSE);
		conf.h (Integer.valueOf (31));
		conf.g (Integer.valueOf (0));
		conf.i (Integer.valueOf (0));
		conf.j (Integer.valueOf (0));

		conf.as (Boolean.FALSE);
		conf.at (Boolean.TRUE);

		conf.au (Boolean.TRUE);
		conf.av (Boolean.TRUE);
		conf.a_ (Boolean.FALSE);

		conf.a0 (Boolean.FALSE);
		conf.a1 (Boolean.FALSE);
		conf.k (Integer.valueOf (0));
		conf.l (Integer.valueOf (0));
		conf.m (Integer.valueOf (0));
		conf.a2 (Boolean.FALSE);
		conf.a3 (Boolean.FALSE);
		conf.a4 (Boolean.FALSE);
		conf.n (Integer.valueOf (0));
		conf.o (Integer.valueOf (0));
		conf.p (Integer.valueOf (0));

		conf.a5 (Boolean.FALSE);
		conf.a6 (Boolean.FALSE);
		conf.a7 (Boolean.FALSE);
		conf.a8 (Boolean.FALSE);
		conf.a9 (Boolean.FALSE);
		conf.ba (Boolean.FALSE);
		conf.bb (Boolean.FALSE);

		conf.bc (Boolean.FALSE);
		conf.bd (Boolean.FALSE);
		conf.be (Boolean.TRUE);
		conf.bf (Boolean.TRUE);
		conf.bg (Boolean.FALSE);
		conf.bh (Boolean.FALSE);
		conf.bi (Boolean.FALSE);
		conf.b_ (Boolean.TRUE);
		conf.b0 (Boolean.TRUE);
		conf.b1 (Boolean.TRUE);

		conf.bj (Boolean.FALSE);
		conf.bo (Boolean.FALSE);
		conf.q (Boolean.FALSE);
		conf.r (Boolean.FALSE);
		conf.s (Boolean.FALSE);
		conf.t (Boolean.FALSE);
		conf.bk (Boolean.FALSE);
		conf.s (Integer.valueOf (0));
		conf.t (Integer.valueOf (3));
		conf.u (Integer.valueOf (0));
		conf.v (Integer.valueOf (3));

		// Both delete settings come from static fields, which default to -1.
		conf.setDeleteInactiveAfter (maxOpenSessions);

		conf.setDeleteArchivedAfter (maxSigners);

		conf.bp (Boolean.FALSE);

		conf.bq (Boolean.FALSE);

		conf.b2 (Boolean.FALSE);
		conf.f (Integer.valueOf (30));
		// If the session locale's language has no positive id, this falls back to the id for "en".
		// The same id goes into both the external mail language and the default mail language.
		int langid = LanguageDao.codeToId (AppContext.getInstance ().getDefaultLocale ().getLanguage ());
		if (langid <= 0)
		{
			langid = LanguageDao.codeToId ("en");
		}

		// One boxed value is shared by both mail language setters, so the two settings always
		// start out equal.
		Integer langidInt = Integer.valueOf (langid);
		conf.setExtMailLanguageId (langidInt);
		conf.setMailDefaultLanguageId (langidInt);
		// With unchanged statics these receive 365 and 30.
		conf.e (retentionDays);
		conf.d (reminderDays);
		conf.bz (Boolean.FALSE);
		conf.bx (Boolean.FALSE);
		conf.by (Boolean.FALSE);
		conf.b3 (Boolean.TRUE);
		conf.b4 (Boolean.TRUE);
		conf.b5 (Boolean.TRUE);
		conf.ag (Boolean.TRUE);
		conf.b6 (Boolean.FALSE);
		conf.b7 (Boolean.FALSE);
		conf.a (conf.e2 ());
		return conf;
	}

}
