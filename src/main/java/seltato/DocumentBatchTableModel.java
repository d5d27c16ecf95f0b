/*
 * Table model that lists document batches one per row, optionally reordered by a sort criterion
 * read from the application config at construction. The model keeps the batch array in its
 * original order and maps each displayed row through sortedRows; when sorting is off or the
 * batches are cleared, rows map one to one. Cell values are computed on each call from the batch,
 * so the viewed count and finished state follow the batch's current document selection.
 */
package seltato;

import java.util.Collections;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

class DocumentBatchTableModel extends AbstractTableModel {
        private DocumentBatch[] batches;
        private AuthDialog sortContext;
        /**
         * sorted row indexes
         */
        private int[] sortedRows;

        /**
         * @param batches the batches to display in the directory list view table
         * @param sortContext the AuthDialog instance that carries the AuthConfig.
         */
        public DocumentBatchTableModel(DocumentBatch[] batches, AuthDialog sortContext) {
            this.batches = batches;
            this.sortContext = sortContext;
            // A negative criterion skips sorting; a failure while building the sort entries, such
            // as a batch without a file, is logged and leaves the rows unsorted.
            int config = sortContext.getApplication().getConfig().getSortDirsCriterion();
            if(config >= 0) {
                try {
                    sortRows(config);
                } catch(Exception ex) {
                    Logger.logError("Could not sort directories according for 'welroren.secarchive.sortdirscriterion="+config+"': "+ex);
                }
            }
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch(columnIndex) {
                case 0: return AbstractScreen.getMessageText(10010007);
                case 1: return AbstractScreen.getMessageText(24040002);
                // Headers 2 and 3 insert the first unit label from the dialog into the message
                // text.
                case 2: return AbstractScreen.formatMessage(24010007, sortContext.getUnitLabel(0));
                case 3: return AbstractScreen.formatMessage(24040003, sortContext.getUnitLabel(0));
                case 4: return AbstractScreen.getMessageText(24040004);
                default: return "-";
            }
        }

        public int getRowCount() {
            return batches != null?batches.length:0;
        }

        public int getColumnCount() {
            return 5;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            int index=toSortedRow(rowIndex);
            DocumentBatch batch=batches[index];
            if(batch == null) {
                return "error";
            }
            switch(columnIndex) {
                // Shows the batch's position in the original array plus one, so the numbers stay
                // with their batches after sorting.
                case 0: return index+1;
                case 1: return batch.getName();
                case 2: return batch.getDocumentCount();
                case 3: return batch.countViewedDocuments();
                // isFinished logs which requirement is still open each time this cell is read.
                case 4: return batch.isFinished();
                default: return "Error";
            }
        }

        private final int toSortedRow(final int index) {
            // Without a sort, or after clearBatches, the row index is used directly.
            return null != sortedRows && null != batches ? sortedRows[index] : index;
        }

        private final void sortRows(int criterion) {
            int i, n=null == batches?0:batches.length;
            LinkedList<SortEntry> entries=new LinkedList<>();
            for(i=0; i < n; i++) {
                // Criteria 1 and 2 sort by directory name, 3 and 4 by the last-modified time as
                // text; the even values sort descending. Any other value returns at once, leaving
                // sortedRows null.
                switch(criterion) {
                    case 1:
                    case 2:
                        entries.add(new SortEntry(batches[i].getFile().getName(),
                                                  criterion == 2, i));
                        break;

                    case 3:
                    case 4:
                        entries.add(new SortEntry(""+batches[i].getFile().lastModified(),
                                                  criterion == 4, i));
                        break;

                    default: return;
                }
            }
            try {
                Collections.sort(entries);
                Logger.logVerbose("Sorted directories.");
            } catch(Exception ex) {
                Logger.logError("Could not sort directories: "+ex);
            }
            sortedRows=new int[n];
            for(i=0; i < n; i++) {
                // sortedRows[row] holds the array index of the batch shown in that row; e.g. names
                // b, a, c sorted ascending give {1, 0, 2}.
                sortedRows[i]=entries.get(i).getIndex();
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch(columnIndex) {
                case 0: return Integer.class;
                case 1: return String.class;
                case 2: return Integer.class;
                case 3: return Integer.class;
                case 4: return Boolean.class;
                default: return null;
            }
        }

        public DocumentBatch getBatch(int selectedIndex) {
            return this.batches[toSortedRow(selectedIndex)];
        }

        public void clearBatches() {
            // After this the model reports zero rows.
            this.batches = null;
        }


        class SortEntry implements Comparable<SortEntry> {
            private String key;
            private boolean descending;
            private int index;

            SortEntry(String key, boolean descending, int index) {
                this.key=key;
                this.descending=descending;
                this.index=index;
            }

            @Override
            public int compareTo(SortEntry other) {
                int i=key.compareTo(other.key);
                // Descending order negates the string comparison of the keys.
                return descending ? -i:i;
            }

            public int getIndex() {
                return index;
            }
        }
    }
