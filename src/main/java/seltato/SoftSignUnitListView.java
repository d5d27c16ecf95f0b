/*
 * Builds a Swing panel that shows the soft sign units returned by the controller in a four-column
 * table inside a scroll pane with fixed bounds, one row per unit. The next button is hidden, and
 * the back button shows the view named by getParentViewName.
 */
package seltato;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The soft sign units of the server ({@link AdminUnitManager#getSoftSignUnits()}), one row each;
 * the back button returns to the main menu.
 */
public class SoftSignUnitListView extends WideLayoutPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultTableModel rows = new DefaultTableModel(
        new Object[] { "Label", "Alias", "Inhaber", "G\u00fcltig bis" }, 0);

    @Override
    public void init() {
        super.init();
        setBackground(Color.white);
        nextButton.setVisible(false);
        JScrollPane table = new JScrollPane(new JTable(rows));
        table.setBounds(15, 15, 595, 440);
        add(table);
        backButton.addActionListener(e -> showPanel(getParentViewName()));
        SoftSignUnit[] units = ((AdminUnitManager) getController()).getSoftSignUnits();
        // A null array from the controller leaves the table with its header only instead of
        // failing.
        for (int i = 0; null != units && i < units.length; i++) {
            rows.addRow(new Object[] { units[i].getLabel(), units[i].getAlias(), units[i].getSubjectName(),
                units[i].getValidTo() });
        }
    }
}
