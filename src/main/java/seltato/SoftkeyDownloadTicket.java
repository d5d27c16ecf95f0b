/*
 * Holds the data behind a softkey download ticket: owner, softkey ID, ticket string and
 * organization, all required to be non-null at construction, plus the creation time. Fields are
 * set only in the constructor and are exposed through getters.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SoftkeyDownloadTicket {
	private String ownerUsername;
	private Long softkeyId;
	private String ticket;
	private Long orgId;
	/**
	 * Set once at construction from the system clock, in milliseconds.
	 */
	private long createdAtMillis;

	public SoftkeyDownloadTicket(@NotNull String ownerUsername, @NotNull Long softkeyId, @NotNull String ticket, @NotNull Long orgId) {
		this.ownerUsername = Objects.requireNonNull(ownerUsername, "ownerUsername to construct a SoftkeyDownloadSession is null.");
		this.softkeyId = Objects.requireNonNull(softkeyId, "softkeyId to construct a SoftkeyDownloadSession is null.");
		this.ticket = Objects.requireNonNull(ticket, "ticket to construct a SoftkeyDownloadSession is null.");
		this.orgId = Objects.requireNonNull(orgId, "orgId to construct a SoftkeyDownloadSession is null.");
		this.createdAtMillis = System.currentTimeMillis();
	}

	public String getOwnerUsername() {
		return ownerUsername;
	}

	public Long getSoftkeyId() {
		return softkeyId;
	}

	@NotNull
	public String getTicket() {
		return ticket;
	}

	public Long getOrgId() {
		return orgId;
	}
}
