package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * A utility class for tracking and checking portfolio sizes.
 */
public class PortfolioSizeTracker {

	private Long portfolioId;
	private int documentCount;
	private Date startDate;
	private Date endDate;
	private int attachmentCount;
	private long attachmentSize;
	private int pageCount;
	private int fileCount;
	private long totalSize;
	private long portfolioSize;

	/**
	 * Constructor taking a portfolio.
	 * 
	 * @param workflPortfolioBo the portfolio
	 */
	public PortfolioSizeTracker(WorkflPortfolio workflPortfolioBo) {
		// Copies only the id, the dates and the value used for documentCount. All sizes and the
		// other counts start at zero until documents are added or the setters are called.
		this.portfolioId = workflPortfolioBo.getId();
		this.documentCount = workflPortfolioBo.getPortfolioType();
		this.startDate = workflPortfolioBo.getDateStarted();
		this.endDate = workflPortfolioBo.getEndDate();
	}

	/**
	 * Constructor loading the information for the added documents and taking a connection.
	 * 
	 * @param portfolio the portfolio
	 * @param cx the connection
	 * 
	 * @throws StatusException if an error occurred
	 * @throws SQLException if an error occurred
	 */
	public PortfolioSizeTracker(WorkflPortfolio portfolio, Connection cx) throws StatusException, SQLException {
		// The plain constructor runs first so the id is set before every document of the portfolio
		// is passed to addDocumentSizes.
		this(portfolio);
		BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).forEachDocument(portfolio.getId(), this::addDocumentSizes, cx);
	}

	/**
	 * Add the sizes of a document.
	 * 
	 * @param document the document
	 */
	private final void addDocumentSizes(WorkflDocument document) {
		// The pair's key is added to totalSize and its value to portfolioSize. Only portfolioSize
		// feeds checkAttachmentLimit.
		KeyValuePair<Long, Long> sizes = WorkflDocumentDao2.sizeAndLength((WorkflDocumentView)document);
		setTotalSize(getTotalSize() + sizes.getKey());
		setPortfolioSize(getPortfolioSize() + sizes.getValue());
	}

	/**
	 * Get the total number of attachments.
	 * 
	 * @return the total number of attachments
	 */
	public int getAttachmentCount() {
		return attachmentCount;
	}

	/**
	 * Set the total number of attachments.
	 * 
	 * @param attachmentCount the total number of attachments
	 */
	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	/**
	 * Get the total size of the attachments.
	 * 
	 * @return the total size of the attachments
	 */
	public long getAttachmentSize() {
		return attachmentSize;
	}

	/**
	 * Set the total size of the attachments.
	 * 
	 * @param attachmentSize the total size of the attachments
	 */
	public void setAttachmentSize(long attachmentSize) {
		this.attachmentSize = attachmentSize;
	}

	/**
	 * Get the total number of pages of the portfolio.
	 * 
	 * @return the total number of pages of the portfolio
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Set the total number of pages of the portfolio.
	 * 
	 * @param pageCount the total number of pages of the portfolio
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Get the total number of files of the portfolio.
	 * 
	 * @return the total number of files of the portfolio
	 */
	public int getFileCount() {
		return fileCount;
	}

	/**
	 * Set the total number of files of the portfolio.
	 * 
	 * @param fileCount the total number of files of the portfolio
	 */
	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	/**
	 * Check if the portfolio size exceeds the maximum configured limit.
	 * 
	 * @param workflowConf the workflow configuration
	 * 
	 * @return the exceeded limit status
	 */
	public boolean checkAttachmentLimit(WorkflowConf workflowConf) {
		// Float division keeps fractions: 15,728,640 bytes gives 15.0, and 11,010,048 bytes gives
		// 10.5, which exceeds a limit of 10.
		float portfolioSizeInMB = this.portfolioSize / (1024.0f * 1024.0f);
		int maxAttachmentSize = SoapRequestUtils.unboxIntOr(workflowConf.getMaxAttachmentSizeMb(), -1);
		// A limit of zero or less, including the -1 used when none is configured, disables the
		// check, so the result is false.
		final boolean exceeded = maxAttachmentSize > 0 && portfolioSizeInMB > maxAttachmentSize;
		if(exceeded) {
			Logger.logWarning("The max email attachment size of " + maxAttachmentSize +
				"MB is exceeded by portfolio with size of " + portfolioSizeInMB + " and with ID '" + portfolioId + "'.");
		} else {
			Logger.logVerbose("The max email attachment size of " + maxAttachmentSize +
				"MB does not exceed the portfolio with size of " + portfolioSizeInMB + " and with ID '" + portfolioId + "'.");
		}
		return exceeded;
	}

	/**
	 * Get the total size of the portfolio.
	 * 
	 * @return the total size of the portfolio
	 */
	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * Set the total size of the portfolio.
	 * 
	 * @param totalSize the total size of the portfolio
	 */
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * Get the portfolio size.
	 * 
	 * @return the portfolio size
	 */
	public long getPortfolioSize() {
		return portfolioSize;
	}

	/**
	 * Set the portfolio size.
	 * 
	 * @param portfolioSize the portfolio size
	 */
	public void setPortfolioSize(long portfolioSize) {
		this.portfolioSize = portfolioSize;
	}
}
