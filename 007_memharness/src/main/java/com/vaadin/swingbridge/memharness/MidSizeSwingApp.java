/*
 * Builds one Swing frame with three scrollable tabs (a generated table, a fixed two-level tree and
 * a 120-row form) plus a menu bar, sized from optional command-line arguments. main parses up to
 * three integers and runs build on the event dispatch thread. Each build helper returns a new
 * component and keeps no shared state.
 */
package com.vaadin.swingbridge.memharness;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A mid-size reference Swing app: a tabbed frame with a large table, a tree,
 * a long form, and a menu bar.
 *
 * <p>When running under the bridge toolkit, closing the frame does nothing;
 * otherwise it exits the JVM.
 *
 * <p>Usage: {@code java -cp <classpath> com.vaadin.swingbridge.memharness.MidSizeSwingApp [width] [height] [ledgerRows]}.
 */
public final class MidSizeSwingApp {

    private MidSizeSwingApp() {
    }

    public static void main(String[] args) throws Exception {
        int widthPx = args.length > 0 ? Integer.parseInt(args[0]) : 1280;
        int heightPx = args.length > 1 ? Integer.parseInt(args[1]) : 800;
        int ledgerRows = args.length > 2 ? Integer.parseInt(args[2]) : 5000;
        // invokeAndWait blocks until build finishes on the event dispatch thread, so main returns
        // only after the frame is visible. A non-numeric argument fails in Integer.parseInt before
        // any UI exists.
        SwingUtilities.invokeAndWait(() -> build(widthPx, heightPx, ledgerRows));
    }

    private static void build(int widthPx, int heightPx, int ledgerRows) {
        JFrame frame = new JFrame("MidSizeSwingApp");
        // The close policy depends only on the class name of the default toolkit, checked once at
        // build time.
        frame.setDefaultCloseOperation(underBridge() ? JFrame.DO_NOTHING_ON_CLOSE : JFrame.EXIT_ON_CLOSE);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Inventory", new JScrollPane(buildTable(ledgerRows)));
        tabs.addTab("Tree", new JScrollPane(buildTree()));
        tabs.addTab("Form", new JScrollPane(buildForm()));
        frame.setJMenuBar(buildMenuBar());
        frame.getContentPane().add(tabs, BorderLayout.CENTER);

        frame.setSize(widthPx, heightPx);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static JTable buildTable(int rows) {
        String[] cols = {"ID", "Name", "SKU", "Qty", "Price", "Location", "Status", "Updated"};
        // A zero row count gives an empty table that still shows all eight headers. A negative
        // count throws NegativeArraySizeException here.
        Object[][] data = new Object[rows][cols.length];
        for (int r = 0; r < rows; r++) {
            // Each row is a new array derived from r alone. For r = 1234: ID 1234, "Item-1234",
            // "SKU-101234", Qty 1234 % 500 = 234, Price (1234 % 1000) / 10.0 = 23.4, "Aisle-34"
            // and "OK" because r is even.
            data[r] = new Object[] {r, "Item-" + r, "SKU-" + (100000 + r), r % 500, (r % 1000) / 10.0,
                    "Aisle-" + (r % 50), r % 2 == 0 ? "OK" : "LOW", "2026-06-" + (1 + r % 28)};
        }
        return new JTable(new DefaultTableModel(data, cols));
    }

    private static JTree buildTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Warehouses");
        // 40 zones of 25 bins each give 1000 leaf nodes under 40 zone nodes and one root.
        for (int i = 0; i < 40; i++) {
            DefaultMutableTreeNode group = new DefaultMutableTreeNode("Zone " + i);
            for (int j = 0; j < 25; j++) {
                group.add(new DefaultMutableTreeNode("Bin " + i + "." + j));
            }
            root.add(group);
        }
        return new JTree(root);
    }

    private static JPanel buildForm() {
        // Zero rows tells GridLayout to derive the row count from the component count. The 480
        // components added below fill four columns, giving 120 rows of label, field, checkbox and
        // button.
        JPanel form = new JPanel(new GridLayout(0, 4, 6, 6));
        for (int i = 0; i < 120; i++) {
            form.add(new JLabel("Field " + i));
            form.add(new JTextField(12));
            form.add(new JCheckBox("Flag"));
            form.add(new JButton("Action " + i));
        }
        return form;
    }

    private static JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();
        // Four menus of six items each give 24 menu items in total.
        for (String menu : new String[] {"File", "Edit", "View", "Help"}) {
            JMenu m = new JMenu(menu);
            for (int i = 0; i < 6; i++) {
                m.add(new JMenuItem(menu + " item " + i));
            }
            bar.add(m);
        }
        return bar;
    }

    /**
     * Any toolkit whose class name lacks "SwingBridge" returns false, which selects EXIT_ON_CLOSE.
     */
    private static boolean underBridge() {
        return Toolkit.getDefaultToolkit().getClass().getName().contains("SwingBridge");
    }
}
