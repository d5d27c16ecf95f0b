package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The result of scanning a folder for dossiers ({@link AuthDialog#scanDirectory(java.io.File)}):
 * the dossiers to be signed with their total size, how many of them are fine and how many are
 * flagged, and the numbers of the dossiers that were ignored because they are signed already.
 */
public class ScanResult {

  /**
   * Set when the result is created, which is taken as the time of the scan.
   */
  private final Date scanDate = new Date();

  private final List<DirectoryEntry> entries = new ArrayList<>();

  private final List<Integer> ignoredIds = new ArrayList<>();

  private long totalSize;

  private int errorCount;

  /**
   * Adds a dossier to be signed.
   *
   * @param size the size of its files in bytes
   */
  public void addEntry(DirectoryEntry entry, long size) {
    entries.add(entry);
    totalSize += size;
    // Flagged dossiers still count towards the entries and the total size; the OK count is the
    // entries minus the flagged ones.
    if (entry.isFlagged()) {
      errorCount++;
    }
  }

  /**
   * @param id the number of the ignored dossier in the folder, from 1
   */
  public void addIgnored(int id) {
    ignoredIds.add(id);
  }

  public DirectoryEntry[] getEntries() {
    return entries.toArray(new DirectoryEntry[0]);
  }

  public Date getScanDate() {
    return scanDate;
  }

  public int getOkCount() {
    return entries.size() - errorCount;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public int getIgnoredCount() {
    return ignoredIds.size();
  }

  public List<Integer> getIgnoredIds() {
    // Returns the list itself, so changes by the caller show here.
    return ignoredIds;
  }
}
