/*
 * Pairs a workflow portfolio, its ID and one of its documents, which are fixed at construction,
 * with a list of signature infos that is attached later.
 */
package seltato;

import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioDocument {

   private final WorkflPortfolio portfolio;
   private final Long portfolioId;
   private final WorkflDocument document;
   /**
    * Null until setSignatures is called; the list is kept as given, not copied.
    */
   private List<DocumentInfo> signatures;

   public PortfolioDocument(WorkflPortfolio portfolio, Long portfolioId, WorkflDocument document) {
      this.portfolio     = portfolio;
      this.portfolioId   = portfolioId;
      this.document      = document;
   }

   public WorkflPortfolio getPortfolio() {
      return portfolio;
   }

   public Long getPortfolioId() {
      return portfolioId;
   }

   public WorkflDocument getDocument() {
      return document;
   }

   public List<DocumentInfo> getSignatures() {
      return signatures;
   }

   public void setSignatures(List<DocumentInfo> signatures) {
      this.signatures = signatures;
   }
}
