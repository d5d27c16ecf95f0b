/*
 * Holds lists about a set of revised documents: workflow docs, PDF records, HTTP responses, raw
 * bytes and snapshots. One shared instance is reached through getInstance, and each list is read
 * and replaced through plain getters and setters.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * Stores data about a set of revised documents.
 */
public class RevisionData {

   private static final RevisionData instance = new RevisionData();

   List<WorkflRevsnDoc> revisionDocs = new ArrayList<>();
   List<PdfDocument> revisionRecords;
   List<HttpResponse> revisionPages;
   List<byte[]> revisionBytes;
   List<byte[]> revisionSnapshots;

   static {
      // Static initializers run in textual order, so this block runs after the instance is created
      // and replaces its docs list with immutable empty lists; add on them throws
      // UnsupportedOperationException until a setter replaces them. Pages, bytes and snapshots
      // stay null until they are set.
      instance.revisionDocs    = Collections.emptyList();
      instance.revisionRecords = Collections.emptyList();
   }

   public static RevisionData getInstance() {
      return instance;
   }

   public List<WorkflRevsnDoc> getRevisionDocs() {
      return revisionDocs;
   }

   public void setRevisionDocs(List<WorkflRevsnDoc> revisionDocs) {
      this.revisionDocs = revisionDocs;
   }

   public List<PdfDocument> getRevisionRecords() {
      return revisionRecords;
   }

   public void setRevisionRecords(List<PdfDocument> revisionRecords) {
      this.revisionRecords = revisionRecords;
   }

   public List<byte[]> getRevisionBytes() {
      return revisionBytes;
   }

   public void setRevisionBytes(List<byte[]> revisionBytes) {
      this.revisionBytes = revisionBytes;
   }

   public List<byte[]> getRevisionSnapshots() {
      return revisionSnapshots;
   }

   public void setRevisionSnapshots(List<byte[]> revisionSnapshots) {
      this.revisionSnapshots = revisionSnapshots;
   }

   public List<HttpResponse> getRevisionPages() {
      return revisionPages;
   }

   public void setRevisionPages(List<HttpResponse> revisionPages) {
      this.revisionPages = revisionPages;
   }
}
