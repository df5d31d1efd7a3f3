package com.vaadin.swingbridge.testapp;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Guest app of the tests: a frame whose content area is {@link #BACKGROUND} and whose button
 * "open" opens a dialog. Loaded per session by its own class loader, as a jar in applibs would be.
 */
public class ClickApp {

    public static final Color BACKGROUND = new Color(0x33, 0x66, 0x99);

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Click app");
            frame.getContentPane().setBackground(BACKGROUND);
            JButton open = new JButton("Open");
            open.setName("open");
            open.addActionListener(e -> {
                JDialog dialog = new JDialog(frame, "Hello");
                dialog.add(new JLabel("Hello"));
                dialog.pack();
                dialog.setVisible(true);
            });
            frame.add(open, BorderLayout.NORTH);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
    }
}
