package seltato;

import java.io.File;
import java.util.Objects;

/**
 * This class is a container of all documents that are to be viewed on a signing device.
 * Documents within a document batch will be grouped in the same screen from the user's
 * point of view.
 */
public class DocumentBatch {
    /**
     * the documents within this batch
     */
    private SignedDocument[] documents;

    /**
     * the name of the document set
     */
    private String name;

    /**
     * the directory where the documents are located
     */
    private File file;

    /**
     * the percentage of pages that needs to be viewed before the batch can be skipped.
     * <0 if not applicable.
     */
    private float percentRequired;

    /**
     * number of pages that must be viewed before the batch cen be skipped.
     * <0 if not applicable.
     */
    private int countRequired;

    /**
     * Set as a side effect of getViewablePages(); getEffectivePercentage() returns the last value
     * computed there.
     */
    private float effectivePercentSamples;

    /**
     * the minimum percentage of pages within the batch that must be viewed before being able to finish.
     */
    private float minPercent;

    /**
     * Minimum page count; like minPercent, a negative value means unset.
     */
    private int minCount;

    /**
     * the effective percentage of pages (samples) that has been calculated for this batch.
     */
    private float effectivePercentPages;

    /**
     * indicates whether the first document must be viewed
     */
    private boolean firstViewRequired;

    /**
     * indicates whether the last document must be viewed
     */
    private boolean lastViewRequired;

    /**
     * true if the first and last documents are always to be viewed besides the others.
     */
    private boolean extraViewing;

    /**
     * the properties used to tweak the need for the user to review ...
     */
    private AuthConfig properties;
    /**
     * Index chosen by the last getNextIndex() call, -1 for an empty batch; the forward search for
     * an unviewed document starts here.
     */
    private int currentIndex;

    /**
     * @param properties the properties containing configuration parameters of how to process
     *                  this document batch
     */
    public DocumentBatch(final String name, final File file, final AuthConfig properties) {
        this.name = name;
        this.file = file;
        // Documents are set later through setDocuments(); the counting methods iterate the array
        // without a null check, only getDocumentCount() treats null as empty.
        loadProperties(properties);
    }

    private final void loadProperties(final AuthConfig properties) {
        this.properties = properties;
        this.percentRequired = properties.getSamplePercent();
        this.countRequired = properties.getSampleCount();
        this.minPercent = properties.getMinPagePercent();
        this.minCount = properties.getMinPageCount();
        this.extraViewing = properties.isExtraViewing();
        // extraViewing forces both the first and the last document to be required.
        this.firstViewRequired = properties.isFirstViewRequired() || this.extraViewing;
        this.lastViewRequired = properties.isLastViewRequired() || this.extraViewing;
    }

    /**
     * @return the documents of this batch in the given order
     */
    public SignedDocument[] getDocuments() {
        return documents;
    }

    /**
     * @return the name of this batch
     */
    public String getName() {
        return name;
    }

    /**
     * @return the directory of this batch
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the number of viewed documents within this batch
     */
    public int countViewedDocuments() {
        int n = 0;
        for (SignedDocument d : documents) {
            if (d.isSelected()) {
                n++;
            }
        }
        return n;
    }


    /**
     * @return true if the batch has been finished according to the settings
     */
    public boolean isFinished() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        // Sample rules apply when either sample setting is set; otherwise the page minimums apply.
        // In both branches the required first and last documents must be selected too.
        if (percentRequired > -1 || countRequired > -1) {
            int left = getViewablePages() - countViewedPages();
            if (left > 0) {
                Logger.logInfo(left + " more samples required");
            } else {
                if (isFirstUnviewed()) {
                    Logger.logInfo("First document still has to be viewed");
                } else if (isLastUnviewed()) {
                    Logger.logInfo("Last document still has to be viewed");
                } else {
                    return true;
                }
            }
        } else {
            int left = getRequiredPages() - countRequiredPages();
            if (left > 0) {
                Logger.logInfo(left + " more pages required");
            } else {
                if (isFirstUnviewed()) {
                    Logger.logInfo("First document still has to be viewed");
                } else if (isLastUnviewed()) {
                    Logger.logInfo("Last document still has to be viewed");
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public int getRequiredPages() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        // Both minimums negative means no page is required.
        if (minPercent < 0 && minCount < 0) {
            // no required pages
            return 0;
        } else {
            // Example: 120 pages at 10 percent gives ceil(12.0) = 12; with minCount 20 the result
            // is 20 and the effective percent 20 * 100 / 120 = 16.67.
            int totalSize = getTotalPages(), required = (int) Math.ceil((totalSize * minPercent) / 100f);
            //
            // if the min count set is bigger than the percentage set then calculate an effective percentage that must
            // be set for being able to sign
            //
            if (required < minCount) {
                effectivePercentPages = (minCount * 100f) / totalSize;
            } else {
                effectivePercentPages = minPercent;
            }
            return Math.max(required, minCount);
        }
    }

    public float getEffectivePercent() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        return this.effectivePercentPages;
    }

    /**
     * @return the number of pages of the documents that have been viewed
     * by the end user up to now.
     */
    public int countRequiredPages() {
        // Adds getPriority() of each selected document; isFinished() compares this sum with
        // getRequiredPages().
        int n = 0;
        for (SignedDocument d : documents) {
            if (d.isSelected()) {
                n += d.getPriority();
            }
        }
        return n;
    }

    public int getTotalPages() {
        int total = 0;
        for (SignedDocument d : documents) {
            // The page total is the sum of getSortOrder() over all documents.
            total += d.getSortOrder();
        }
        return total;
    }

    public int getDocumentCount() {
        return documents == null ? 0 : documents.length;
    }

    /**
     * Forces a batch to be viewed based on a percentage of samples
     * @param percent the percentage that is to be viewed in the later process
     */
    public void setPercentage(float percent) {
        // Setting one sample criterion switches the other off by setting it to -1.
        this.percentRequired = percent;
        this.countRequired = -1;
    }

    /**
     * Forces a batch to be viewed based on a number of samples
     * @param n number of samples that are to be viewed in the later process
     */
    public void setCount(int n) {
        this.percentRequired = -1;
        this.countRequired = n;
    }

    /**
     * @return the number of samples to be viewed before the batch gets to be finished.
     * If the first and last documents are always to be viewed, two extra documents are included.
     */
    public int getViewablePages() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        if (percentRequired < 0 && countRequired < 0) {
            return 0;
        } else {
            int totalSize = documents.length, required;
            // Example: 7 documents at 30 percent gives ceil(2.1) = 3. countRequired 5 raises it to
            // 5 with an effective 71.43 percent. extraViewing would then make 7, capped at the
            // document count.
            required = (int) Math.ceil((totalSize * percentRequired) / 100f);
            if (required < countRequired) {
                effectivePercentSamples = (countRequired * 100f) / totalSize;
            } else {
                effectivePercentSamples = percentRequired;
            }
            required = Math.max(required, countRequired);
            // Never more samples than documents.
            required = Math.min(required, totalSize);
            return extraViewing ? Math.min(documents.length, required+2):required;
        }
    }

    public boolean isFirstUnviewed() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        // Reads documents[0], so with firstViewRequired set the batch must hold at least one
        // document.
        return this.firstViewRequired && !documents[0].isSelected();
    }

    public boolean isLastUnviewed() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        return this.lastViewRequired && !documents[documents.length-1].isSelected();
    }

    /**
     * @return the index of the next document that must be viewed by the user or <code>-1</code> if the batch
     * contains no documents.
     */
    public int getNextIndex() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        int maxIndex, minNextIndex, len = documents.length;
        if (len == 0) {
            currentIndex = -1;
            return currentIndex;
        } else {
            // getMinNextIndex() is one-based: 3 targets index 2, values above the document count
            // are clamped to the last document, and 0 or less disables this step.
            int configuredMinIndex = Math.min(properties.getMinNextIndex(), documents.length);
            minNextIndex = configuredMinIndex - 1;
        }
        maxIndex = documents.length - 1;
        int i, rounds;
        // Priority: required first document, the configured minimum index, required last document,
        // then the next unviewed document from currentIndex on.
        if (isFirstUnviewed()) {
            currentIndex = 0;
        } else if (minNextIndex >= 0 && !documents[minNextIndex].isSelected()) {
            currentIndex = minNextIndex;
        } else if (isLastUnviewed()) {
            currentIndex = maxIndex;
        } else {
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            boolean wasFound = false;
            // Two rounds: the first scans from currentIndex to the end, the second restarts at 0.
            // If every document is selected, currentIndex ends at 0.
            for (rounds = 0; !wasFound && rounds < 2; rounds++) {
                for (i = currentIndex; i < documents.length; i++) {
                    if (!documents[i].isSelected()) {
                        currentIndex = i;
                        wasFound = true;
                        break;
                    }
                }
                if (!wasFound) {
                    currentIndex = 0;
                }
            }
        }
        return currentIndex;
    }

    public float getEffectivePercentage() {
        Objects.requireNonNull(this.properties, "Properties not set yet in document batch");
        return this.effectivePercentSamples;
    }

    public int countViewedPages() {
        int count = 0;
        for (SignedDocument d : documents) {
            if (d.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void setIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getIndex() {
        return currentIndex;
    }

    public void setDocuments(final SignedDocument[] documents) {
        this.documents = documents;
    }
}
