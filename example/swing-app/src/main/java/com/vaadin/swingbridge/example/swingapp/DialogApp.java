/*
 * Shows a frame whose one button builds a new modal dialog owned by the frame on each click. The
 * dialog blocks input to the frame until its Close button disposes it.
 */
package com.vaadin.swingbridge.example.swingapp;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** A frame whose button opens a modal JDialog: -Dexample.mainClass=com.vaadin.swingbridge.example.swingapp.DialogApp */
public final class DialogApp {

    private DialogApp() {
    }

    public static void main(String[] args) {
        // Every Swing component is built on the event dispatch thread rather than on the main
        // thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("DialogApp");
            JButton open = new JButton("Open dialog");
            open.addActionListener(e -> {
                JDialog dialog = new JDialog(frame, "A Swing dialog", true);
                JButton close = new JButton("Close");
                close.addActionListener(c -> dialog.dispose());
                dialog.setLayout(new FlowLayout());
                dialog.add(new JLabel("Hello from a JDialog"));
                dialog.add(close);
                dialog.setSize(300, 120);
                dialog.setLocationRelativeTo(frame);
                // Because the dialog is modal, this call blocks inside the click listener until
                // the dialog is closed.
                dialog.setVisible(true);
            });
            frame.setLayout(new FlowLayout());
            frame.add(open);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
    }
}
