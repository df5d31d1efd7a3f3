/*
 * Builds one SWT shell that stacks a text field, a Greet button, a read-only combo and a status
 * label in a single column, then runs the event loop until the shell is closed. Each button or
 * combo selection overwrites the status label, so it shows only the latest action.
 */
package com.vaadin.swingbridge.example.swtapp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The example's SWT application: a text field, a button, a combo box and a status line.
 */
public class SwtDemoApp {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("SWT demo");
        shell.setLayout(new GridLayout(1, false));

        Text name = new Text(shell, SWT.BORDER);
        name.setMessage("Your name");
        name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button greet = new Button(shell, SWT.PUSH);
        greet.setText("Greet");

        Combo colour = new Combo(shell, SWT.READ_ONLY);
        colour.setItems("Red", "Green", "Blue");

        Label status = new Label(shell, SWT.NONE);
        status.setText("Ready");
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // A blank or whitespace-only name such as "  " gives "Hello, world". Any other text is
        // used as typed.
        greet.addListener(SWT.Selection, e -> status.setText("Hello, "
                + (name.getText().isBlank() ? "world" : name.getText())));
        colour.addListener(SWT.Selection, e -> status.setText("Colour: " + colour.getText()));

        shell.setSize(360, 240);
        shell.open();
        // readAndDispatch returns false when no event is queued, and sleep then waits for the next
        // event instead of spinning.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
