/*
 * Gathers figures for the tenant organisation on read: portfolio counts by type, per-portfolio
 * size, document, signer and step figures, signature counts by transaction type from the history,
 * and document store totals with orphans. read stores the map in the statistics field, and
 * renderDetails later fills the %name% placeholders of an HTML pattern from it, so read must run
 * first for figures to appear. Orphans are counted with the cleaner's removeReferencedDocuments,
 * and no file is deleted. Updates and deletes are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowTemplate;

public class SignaturePortalStatistic extends BaseWorkflowProtocolResource
{

	/** The figures of the last read, for renderDetails. */
	private Map<String, Object> statistics;

	@Override
	protected Set<Integer> getAllowedStatuses()
	{
		return allowedStatuses;
	}

	@Override
	protected void read(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		if(isReadOnly())
		{
			throw createReadOnlyException();
		}

		// Replaces the figures of any earlier read; renderDetails shows whatever this last call
		// stored.
		statistics = collectStatistics(appContext, connection);
	}

	private final Map<String, Object> collectStatistics(AppContext appContext, Connection connection)
			throws ErrorCodeException, StatusException, SQLException
	{
		requireAccessUnlessListed(
			"welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
			null, appContext, connection);

		Map stats = new HashMap();
		Long rootId = getRootId();

		WorkflowTemplate template = new WorkflowTemplate();
		template.setOrgId(rootId);

		// The tenant's workflow templates are counted, with a template carrying only the
		// organisation id as the criterion.
		stats.put("numberoftemplates",
			BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).countRows(template, connection));

		PortfolioCleanupService cleanupService =
			BusinessLogicRegistry.getInstance(PortfolioCleanupService.class);
		WorkflDocumentDao2 documentDao =
			BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
		WflPfStepSignerDao2 signerDao =
			BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);
		WorkflPfStepDao2 stepDao =
			BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class);

		WorkflPortfolio example = new WorkflPortfolio();
		example.setId(1L);
		example.setWorkflowTemplateId(1L);
		example.setPortfolioSignMode(1);
		example.setPortfolioType(1);
		example.setDateStarted(new Date());
		example.setDateEnded(new Date());

		WorkflPortfolio filter = new WorkflPortfolio();
		filter.setOrgId(rootId);
		filter.setFilter(example);

		List portfolios = cleanupService.findByExample(filter, connection);

		// Per-portfolio sizes collect in trackers keyed by portfolio id; the minimum, maximum and
		// average figures below are taken over these trackers.
		Map trackerById = new HashMap();

		// The total counts every portfolio found, whatever its type, so it equals the sum of the
		// eight type counters filled in the switch below.
		long totalCount = portfolios.size();
		long finishedCount = 0L; // PfType: 3, 11
		long notStartedCount = 0L; // PfType: 1
		long orphanCount = 0L;
		long pendingCount = 0L;
		long deletedCount = 0L; // PfType: 8, 9, 25, 41
		long canceledCount = 0L; // PfType: 19
		long rejectedCount = 0L; // PfType: 4
		long invalidatedCount = 0L; // PfType: 33
		long errorCount = 0L; // PfType: 5
		// Starts at the current time, so with no portfolios, or none with a start date, the
		// reported earliest date is the moment of the read; only an earlier start replaces it.
		Date earliestStart = new Date();

		for(WorkflPortfolio portfolio : (List<WorkflPortfolio>) portfolios)
		{
			trackerById.put(portfolio.getId(), new PortfolioSizeTracker(portfolio));

			if(portfolio.getDateStarted() != null &&
				portfolio.getDateStarted().getTime() < earliestStart.getTime())
			{
				earliestStart = portfolio.getDateStarted();
			}

			// Each portfolio lands in exactly one counter; a type not listed, such as 2, counts as
			// pending.
			switch(portfolio.getPortfolioType())
			{
				case 1:
					notStartedCount++;
					break;
				case 3:
				case 11:
					finishedCount++;
					break;
				case 8:
				case 9:
				case 25:
				case 41:
					deletedCount++;
					break;
				case 19:
					canceledCount++;
					break;
				case 4:
					rejectedCount++;
					break;
				case 33:
					invalidatedCount++;
					break;
				case 5:
					errorCount++;
					break;
				default:
					pendingCount++;
					break;
			}
		}

		stats.put("numOfAllPortfolios", totalCount);
		stats.put("numOfNotStartedPortfolios", notStartedCount);
		stats.put("numOfOrphanPortfolios", orphanCount);
		stats.put("numOfPendingPortfolios", pendingCount);
		stats.put("numOfFinishedPortfolios", finishedCount);
		stats.put("numOfDeletedPortfolios", deletedCount);
		stats.put("numOfCanceledPortfolios", canceledCount);
		stats.put("numOfRejectedPortfolios", rejectedCount);
		stats.put("numOfInvalidatedPortfolios", invalidatedCount);
		stats.put("numOfErrorPortfolios", errorCount);
		stats.put("signaturportaldatefrom", earliestStart);

		// The grouped document and step lookups run only when the tenant has portfolios; each
		// portfolio then takes its entries from these maps by its id.
		if(!portfolios.isEmpty())
		{
			Map documentsByPortfolio = documentDao.groupByOrganization(rootId, connection);
			Map stepsByPortfolio = stepDao.mapByPortfolio(rootId, connection);

			for(WorkflPortfolio portfolio : (List<WorkflPortfolio>) portfolios)
			{
				PortfolioSizeTracker tracker = (PortfolioSizeTracker) trackerById.get(portfolio.getId());

				List documents = (List) documentsByPortfolio.get(portfolio.getId());

				long totalSize = WorkflDocumentDao2.totalSize(documents);
				tracker.setAttachmentCount(CollectionUtils.sizeOf(documents));
				tracker.setAttachmentSize(totalSize);
				tracker.setPageCount(CollectionUtils.sizeOf((List) stepsByPortfolio.get(portfolio.getId())));
				// Signers are counted with one query per portfolio, and the count is narrowed from
				// long to int.
				tracker.setFileCount((int) signerDao.countByStep(portfolio.getId(), connection));
			}
		}

		// Minimums start at the largest value so the first tracker replaces them; with no
		// portfolios they stay at Long.MAX_VALUE or Integer.MAX_VALUE and are reported so, while
		// maximums stay 0.
		long minSize = Long.MAX_VALUE;
		long maxSize = 0L;
		long sumSize = 0L;
		long minCount = Long.MAX_VALUE;
		long maxCount = 0L;
		long sumCount = 0L;

		int minFiles = Integer.MAX_VALUE;
		int maxFiles = 0;
		int sumFiles = 0;

		int minPages = Integer.MAX_VALUE;
		int maxPages = 0;
		int sumPages = 0;

		for(PortfolioSizeTracker tracker : (Collection<PortfolioSizeTracker>) trackerById.values())
		{
			if(tracker.getAttachmentSize() < minSize)
			{
				minSize = tracker.getAttachmentSize();
			}

			if(tracker.getAttachmentSize() > maxSize)
			{
				maxSize = tracker.getAttachmentSize();
			}

			if(tracker.getAttachmentCount() < minCount)
			{
				minCount = tracker.getAttachmentCount();
			}

			if(tracker.getAttachmentCount() > maxCount)
			{
				maxCount = tracker.getAttachmentCount();
			}

			if(tracker.getFileCount() < minFiles)
			{
				minFiles = tracker.getFileCount();
			}

			if(tracker.getFileCount() > maxFiles)
			{
				maxFiles = tracker.getFileCount();
			}

			if(tracker.getPageCount() < minPages)
			{
				minPages = tracker.getPageCount();
			}

			if(tracker.getPageCount() > maxPages)
			{
				maxPages = tracker.getPageCount();
			}

			sumSize += tracker.getAttachmentSize();
			sumCount += tracker.getAttachmentCount();
			sumFiles += tracker.getFileCount();
			sumPages += tracker.getPageCount();
		}

		// at least 1 so that an organization without portfolios does not divide by zero
		int portfolioCount = Math.max(1, trackerById.size());

		// Integer division truncates: 10 bytes over 4 portfolios gives an average of 2.
		long avgSize = sumSize / portfolioCount;
		long avgCount = sumCount / portfolioCount;
		// Signer and step averages are raised to at least 1, unlike the size and count averages: 3
		// signers over 4 portfolios gives 0, reported as 1.
		int avgFiles = Math.max(1, sumFiles / portfolioCount);
		int avgPages = Math.max(1, sumPages / portfolioCount);

		stats.put("smallestPortfolio", minSize);
		stats.put("biggestPortfolio", maxSize);
		stats.put("averageSizePortfolio", avgSize);

		stats.put("smallestPortfolioNumDoc", minCount);
		stats.put("biggestPortfolioNumDoc", maxCount);
		stats.put("averageSizePortfolioNumDoc", avgCount);

		// The int figures are widened so they enter the map as Long, like the size figures.
		stats.put("leastSignerPortfolio", (long) minFiles);
		stats.put("mostSignerPortfolio", (long) maxFiles);
		stats.put("averageSignerPortfolio", (long) avgFiles);

		stats.put("leastStepsPortfolio", (long) minPages);
		stats.put("mostStepsPortfolio", (long) maxPages);
		stats.put("averageStepsPortfolio", (long) avgPages);

		long simpleCount = 0L; // TrNum: 2
		long advancedCount = 0L; // TrNum: 3
		long qualifiedCount = 0L; // TrNum: 4
		long sealCount = 0L; // TrNum: 5
		long simpleRemoteCount = 0L; // TrNum: 18
		long advancedRemoteCount = 0L; // TrNum: 8
		long qualifiedRemoteCount = 0L; // TrNum: 9
		long remoteSealCount = 0L; // TrNum: 17

		WorkflowHistoryDao2 historyDao =
			BusinessLogicRegistry.getInstance(WorkflowHistoryDao2.class);

		// Histories are fetched for template 20 and grouped by portfolio; the loop below still
		// counts only entries whose template id is 20.
		Map historiesByPortfolio = historyDao.findGroupedByPortfolio(
			rootId, new int[] { 20 }, connection);

		Iterator iterator = historiesByPortfolio.values().iterator();
		while(iterator.hasNext())
		{
			for(WorkflowHistory history : (List<WorkflowHistory>) iterator.next())
			{
				if(history.getWorkflowTemplateId().intValue() == 20)
				{
					// A transaction id that is not numeric maps to 0, which, like any number not
					// listed, matches no case and is not counted.
					switch(StringUtils.isNumeric(history.getTransactionId()) ? Integer.parseInt(history.getTransactionId()) : 0)
					{
						case 2:
							simpleCount++;
							break;
						case 3:
							advancedCount++;
							break;
						case 4:
							qualifiedCount++;
							break;
						case 5:
							sealCount++;
							break;
						case 8:
							advancedRemoteCount++;
							break;
						case 9:
							qualifiedRemoteCount++;
							break;
						case 17:
							remoteSealCount++;
							break;
						case 18:
							simpleRemoteCount++;
							break;
					}
				}
			}
		}

		stats.put("numberOfSimpleSignatures", simpleCount);
		stats.put("numberOfAdvancedSignatures", advancedCount);
		stats.put("numberOfQualifiedSignatures", qualifiedCount);
		stats.put("numberOfDigitalSealSignatures", sealCount);
		stats.put("numberOfSimpleRemoteSignatures", simpleRemoteCount);
		stats.put("numberOfAdvancedRemoteSignatures", advancedRemoteCount);
		stats.put("numberOfQualifiedRemoteSignatures", qualifiedRemoteCount);
		stats.put("numberOfDigitalRemoteSealSignatures", remoteSealCount);

		// Store figures are added only when a default provider exists.
		DiskDocumentStore store = (DiskDocumentStore) MimePart.getDefaultProvider();
		if(store != null)
		{
			// The size is taken before referenced names are removed, and what remains is the
			// orphan count: 100 files with 90 referenced give 10 orphans.
			Set filePaths = store.listFilePaths();

			stats.put("store", store.getDirectory());
			stats.put("numberOfDocumentsInStore", (long) filePaths.size());
			DocumentStoreOrphanCleaner.removeReferencedDocuments(filePaths, appContext, connection);
			stats.put("numberOfOrphansInStore", (long) CollectionUtils.sizeOf(filePaths));
		}

		return stats;
	}

	/**
	 * The placeholders of the statistics page: each figure under %name%, as text (none before a
	 * read).
	 */
	private static Map<String, String> renderStatistics(Map<String, Object> statistics)
	{
		// Values become text through String.valueOf, so the earliest date shows in Date.toString
		// form and a null value as null.
		Map<String, String> placeholders = new HashMap<>();
		if(statistics != null)
		{
			statistics.forEach((name, value) -> placeholders.put("%" + name + "%", String.valueOf(value)));
		}
		return placeholders;
	}

	/** The organisation whose figures are gathered: the tenant of the request. */
	private Long getRootId()
	{
		return getTenantId();
	}

	@Override
	protected void update(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		// The statistics cannot be changed; updates are refused.
		throw createUnsupportedException();
	}

	@Override
	protected void delete(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		throw createUnsupportedException();
	}

	@Override
	public StringBuilder renderDetails()
	{
		StringBuilder builder = loadPattern("pattern/pattern_signatureportal_statistic_details.html");
		// With no earlier read, renderStatistics gives an empty map, so no figure is filled from
		// it.
		StringUtils.appendEscaped(builder, renderStatistics(statistics));
		// without a disk store its figures are left out of the statistics, and their places stay empty
		StringUtils.appendEscaped(builder, Map.of("%store%", "", "%numberOfDocumentsInStore%", "", "%numberOfOrphansInStore%", ""));

		return builder;
	}
}
