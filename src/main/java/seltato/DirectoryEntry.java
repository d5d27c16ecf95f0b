/*
 * Describes one dossier directory with its title, its documents and a per-document mark recording
 * which documents have been fetched through getDocument. setDocuments installs the documents and
 * resets the marks, so the counting and first/last checks reflect only fetches made after it. The
 * alias getters return the same fields as the plain ones. Entries sort either by file name or by
 * the number that follows the first three characters of the name.
 */
package seltato;

import java.io.File;

public class DirectoryEntry implements Comparable<DirectoryEntry> {
        private boolean directory;
        private File file;
        private DocumentData[] documents;
        private boolean[] markedDocuments;
        private boolean numericOrder;
        private String title;

        public DirectoryEntry(File file, boolean directory,
                              boolean numericOrder, String title) {
            this.file=file;
            this.directory=directory;
            this.numericOrder = numericOrder;
            this.title = title;
        }

        /** True if the dossier needs the user's attention: it has no documents to be signed. */
        private boolean flagged;

        public boolean isFlagged() {
            return flagged;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public File getFile() {
            return file;
        }

        public boolean isHidden() {
            return directory;
        }

        public void setDocuments(DocumentData[] docData) {
            this.documents=docData;
            // A fresh array of false values, one per document, so a later setDocuments call
            // discards all earlier marks.
            markedDocuments = new boolean[docData.length];
        }


        public DocumentData[] getDocuments() {
            return documents;
        }

        public DocumentData getDocument(int documentIndex) {
            // Fetching a document marks it; an index outside 0..length-1 throws here, before
            // anything is returned.
            markedDocuments[documentIndex] = true;
            return documents[documentIndex];
        }

        public int countMarkedDocuments() {
            int n = 0;
            for (boolean done : markedDocuments) {
                if (done) {
                    n++;
                }
            }
            return n;
        }

        public boolean isFirstMarked() {
            // An entry with no documents counts as having its first document marked; the same
            // holds in isLastMarked.
            return markedDocuments.length == 0 || markedDocuments[0];
        }

        public boolean isLastMarked() {
            return markedDocuments.length == 0 || markedDocuments[markedDocuments.length - 1];
        }

        public boolean isSigned() {
            // A signed dossier holds the signature of its signature protocol.
            return new File(file, "signaturprotokoll.pkcs7").exists();
        }

        public String getTitle() {
            return title;
        }

        /** The dossier directory. */
        public File getDirectory() {
            return file;
        }

        /** The dossier title shown as its description. */
        public String getDescription() {
            return title;
        }

        /** The documents of the dossier, one per page to sign. */
        public DocumentData[] getPages() {
            return documents;
        }

        /** The number of documents already taken for signing. */
        public int getSignatureCount() {
            return countMarkedDocuments();
        }

        @Override
        public int compareTo(DirectoryEntry other) {
            String otherName = other.getFile().getName(),
                    name = getFile().getName();
            if(numericOrder) {
                // Numeric mode parses the name from index 3 on, e.g. a name like "abc042" gives
                // 42; a non-numeric rest throws NumberFormatException.
                long otherNumber = Long.parseLong(otherName.substring(3));
                // Returns -1 when this number is smaller and 1 otherwise, including when both
                // numbers are equal.
                if(Long.parseLong(name.substring(3)) < otherNumber) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return name.compareTo(otherName);
            }
        }
    }
