package seltato;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A bunch of workflow portfolio steps with limits on their number and total size.
 */
public class WorkflowCollection {

	private final String sessionId;
	private final Date createdAt;
	private boolean complete;

	// portfolio id and stepId key
	private final Map<KeyValuePair<Long, Long>, Entry> entries;

	private int totalSize;

	/**
	 * The entry limit defaults to 20 and can be changed. The size limit of 64 is fixed and uses
	 * the same unit as documentSize.
	 */
	private int maxEntries = 20;

	private static final int maxTotalSize = 64;

	static KeyValuePair<Long, Long> keyFor(WorkflPortfolio portfolio, WorkflPfStep step) {
		return keyOf(portfolio.getId(), step.getId());
	}

	static KeyValuePair<Long, Long> keyOf(Long portfolioId, Long stepId) {
		return KeyValuePair.of(portfolioId, stepId);
	}

	/**
	 * Creates an empty collection with a new session id.
	 */
	public WorkflowCollection() {
		this.createdAt = new Date();
		complete = true;
		sessionId = AccountService.generateId(null, 3);
		entries = new HashMap<>();
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * Gets the recipient id of the first document in the collection. 
	 * 
	 * @return the recipient id of the first document in the collection
	 */
	public Long getFirstRecipientId() {
		if (isEmpty()) {
			return null;
		}
		// HashMap has no insertion order, so "first" is whichever entry the map yields first, not
		// necessarily the first one added.
		final Entry ent = CollectionUtils.first(entries.values());
		if (ent == null) {
			return null;
		}
		return ent.recipientId;
	}

	@NotNull
	public Collection<Entry> getEntries() {
		return Collections.unmodifiableCollection(entries.values());
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Add the specified entry to this collection.
	 * 
	 * @param portfolioId the id of the given portfolio
	 * @param stepId the id of the given step
	 * @param documentSize the size to add to the total
	 * @param recipientId the recipient id
	 * @param portfolioFileName the entry name
	 */
	final void addEntry(Long portfolioId, Long stepId, int documentSize, Long recipientId, String portfolioFileName) {
		// The count is checked before the put, so at the limit even re-adding an existing key
		// throws.
		if (size() >= maxEntries) {
			throw new IndexOutOfBoundsException("Too many elements in workflow collection. Cannot add more.");
		}
		if (wouldOverflow(documentSize)) {
			throw new IndexOutOfBoundsException("Too many documents in workflow collection. Cannot add more.");
		}

		entries.put(
			keyOf(portfolioId, stepId),
			new Entry(portfolioId, stepId, (long)documentSize, recipientId, portfolioFileName)
		);

		totalSize += documentSize;
	}

	final boolean isFull() {
		// The collection is full once totalSize reaches 64 or the entry count reaches maxEntries.
		return totalSize >= maxTotalSize || size() >= maxEntries;
	}

	final boolean hasRoom() {
		return !isFull();
	}

	final boolean wouldOverflow(int additionalSize) {
		// Reaching the limit counts as overflow: with totalSize 60 and additionalSize 4, the sum
		// is 64 and the result is true.
		return totalSize + additionalSize >= maxTotalSize;
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Check if the given portfolio and step can be added as entry into the workflow collection.
	 * 
	 * @param portfolio the given portfolio
	 * @param workflPfStep the given step
	 * @param nextRecipientId the given recipient
	 */
	final boolean canAdd(WorkflPortfolio portfolio, WorkflPfStep workflPfStep, Long nextRecipientId) {
		// if the entries are empty, we can always proceed with the first element
		if (entries.isEmpty()) {
			// The first entry is accepted whatever its recipient. Size and count are not checked
			// here; hasRoom and wouldOverflow cover those.
			return true;
		}

		// the step is already added
		if (entries.containsKey(keyFor(portfolio, workflPfStep))) {
			return false;
		}

		// verify that the portfolio id does not conflict with another entry
		for (KeyValuePair<Long, Long> key : entries.keySet()) {
			if (key.getKey().equals(portfolio.getId())) {
				return false;
			}
		}

		// All entries share one recipient under these rules, so comparing against any single entry
		// is enough.
		final Long firstRecipientId = CollectionUtils.first(entries.values()).recipientId;
		if (SoapRequestUtils.numericEquals(firstRecipientId, nextRecipientId)) {
			return true;
		}
		return false;
	}

	/**
	 * Mark the given document as signed.
	 */
	public void markSigned(Long portfolioId, Long stepId) {
		entries.get(keyOf(portfolioId, stepId)).signed = true;
		complete = entries.values().stream().anyMatch(e -> e.isUnsigned());
	}

	/**
	 * Get the maximum number of entries.
	 * 
	 * @return the maximum number of entries
	 */
	public int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * Set the maximum number of entries.
	 * 
	 * @param maxEntries the maximum number of entries
	 */
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	public class Entry {
		private final Long portfolioId;
		private final String name;
		private final Long stepId;
		private final Long size;
		private final Long recipientId;
		private boolean signed;

		public Entry(Long portfolioId, Long stepId, Long size, Long ownerId, String name) {
			this.portfolioId = portfolioId;
			this.stepId = stepId;
			this.size = size;
			this.recipientId = ownerId;
			this.signed = false;
			this.name = name;
		}

		public boolean isSigned() {
			return signed;
		}

		public boolean isUnsigned() {
			return !isSigned();
		}

		public Long getPortfolioId() {
			return portfolioId;
		}

		public String getName() {
			return name;
		}

		public Long getStepId() {
			return stepId;
		}
	}
}
