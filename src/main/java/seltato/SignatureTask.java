package seltato;

import java.awt.Container;
import java.util.LinkedList;

import javax.swing.JProgressBar;

/**
 * One task per progress bar, gathering the documents to be signed for one CardSignUnit.
 */
public class SignatureTask implements SealOptions {
    
    private CardSignUnit item;
    private LinkedList<DocumentData> documents;
    private String label;
    private ProgressPanel panel;
    private JProgressBar bar;
    private boolean finished;
    private SignUnitControl signUnit;
    private boolean pinRequested;

	
    public SignatureTask(CardSignUnit item,String label,ProgressPanel panel,JProgressBar bar) {
	documents=new LinkedList<DocumentData>();
	this.label=label;
	this.item=item;
	this.panel=panel;
	this.bar=bar;
    }
    
    
	public void addDocument(DocumentData document) {
	    documents.add(document);
	}

	
	public CardSignUnit getItem() {
	    return item;
	}
	
	
	/**
	 * Returns a new array, so changes to it do not affect the task's list.
	 */
	public DocumentData[] getDocuments() {
	    return documents.toArray(new DocumentData[0]);
	}
	
	
	public String getLabel() {
	    return label;
	}
	
	
	/**
	 * Interface method which displays a progress message on the progress display panel.
	 * 
	 * @param message The message.
	 */
	@Override
	public void displayMessage(ProgressMessage message) {
	    panel.showMessage(message);
	}
	
	
	/**
	 * Interface method which sets the progress bar of this task relative to
	 * the number of its documents and advances the overall progress.
	 * 
	 * @param no The number of processed documents.
	 */
	@Override
	public void updateProgress(int no) {
	    // The bar maximum follows the document count at the time of the call. Each call advances
	    // the overall count by exactly one, whatever no is.
	    int total=documents.size();
	    bar.setValue(no);
	    bar.setMaximum(total);
	    panel.advance();
	}
	
	@Override
	public void setFinished(boolean f) {
	    // Every call rechecks all tasks of the panel.
	    finished=f;
	    panel.checkCompletion();
	}
	
	@Override
	public void offerChoices(RemoteCertChoice[] choices) {
	    panel.setTaskList(choices);
	}


	public boolean isFinished() {
	    return finished;
	}


	public void removeBar(Container f) {
	    f.remove(bar);
	}


	/**
	 * Interface method which keeps the sign unit that signs this task's batch,
	 * for cancelling it and for passing the certificate choice back.
	 *
	 * @param signUnit The sign unit.
	 */
	@Override
	public void setSignUnit(SignUnitControl signUnit) {
	    this.signUnit=signUnit;
	}


	/**
	 * Interface method which records whether the next signature of the batch asks for the PIN.
	 *
	 * @param pinRequested true if the PIN is asked for.
	 */
	@Override
	public void setPinRequested(boolean pinRequested) {
	    this.pinRequested=pinRequested;
	}
}
