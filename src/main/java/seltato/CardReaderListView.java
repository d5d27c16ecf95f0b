package seltato;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import welroren.secpki.bo.CardReader;

/**
 * The card readers of the first SecPKI server (id 1) with their state
 * ({@link AdminUnitManager#getCardReaders(long)}), one row each; the back button returns to the
 * main menu.
 */
public class CardReaderListView extends WideLayoutPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultTableModel rows = new DefaultTableModel(
        new Object[] { "PC/SC-Name", "Port", "Aktiv", "Karte" }, 0);

    @Override
    public void init() {
        super.init();
        setBackground(Color.white);
        // This view only goes back, so the next button is hidden.
        nextButton.setVisible(false);
        JScrollPane table = new JScrollPane(new JTable(rows));
        table.setBounds(15, 15, 595, 440);
        add(table);
        // Returns to the view this list was opened from.
        backButton.addActionListener(e -> showPanel(getParentViewName()));
        CardReader[] readers = ((AdminUnitManager) getController()).getCardReaders(1);
        // A null answer from the controller leaves the table empty and throws nothing.
        for (int i = 0; null != readers && i < readers.length; i++) {
            rows.addRow(new Object[] { readers[i].getPcscReaderName(), readers[i].getPort(), readers[i].getActive(),
                readers[i].isCardInserted() });
        }
    }
}
