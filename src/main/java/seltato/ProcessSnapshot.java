package seltato;

import java.util.Date;

import welroren.workflow.bo.DataProcess;

/**
 * Snapshot of a {@link DataProcess} taken at a certain time.
 */
public class ProcessSnapshot {

  private Long id;

  /**
   * The string representation of the  {@link DataProcess} at snapshot time
   */
  private String description;

  /**
   * When this snapshot was taken.
   */
  private final Date createdAt;

  private final boolean notify;

  private final boolean active;

  /**
   * A null process is allowed: id and description stay null, and toString falls back to Object's
   * form. createdAt is always the construction time.
   */
  public ProcessSnapshot(final DataProcess process, final boolean notify, final boolean active) {
    if (null != process) {
      this.id = process.getId();
      this.description = process.toString();
    }
    this.notify = notify;
    this.active = active;
    this.createdAt = new Date();
  }

  public Long getId() {
    return id;
  }

  public boolean isActive() {
    return active;
  }

  /** Same as {@link #isActive()}: whether the access was granted. */
  public boolean isGranted() {
    return active;
  }

  /**
   * True only when both flags were set.
   */
  public boolean isNotifyingAndActive() {
    return notify && active;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    if (null != description) {
      return description;
    }
    return super.toString();
  }
}
