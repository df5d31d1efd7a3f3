/*
 * Builds a one-window JavaFX demo whose controls all report into one status label. Greet writes a
 * greeting from the text field, falling back to "world" when it is blank. Picking a colour writes
 * that choice, and the file button opens a chooser owned by the stage and writes the chosen file's
 * name or that none was chosen.
 */
package com.vaadin.swingbridge.example.javafxapp;

import java.io.File;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The example's JavaFX application: a button, a text field, a choice box and a file chooser.
 */
public class JavaFXDemoApp extends Application {

    @Override
    public void start(Stage stage) {
        Label status = new Label("Ready");

        TextField name = new TextField();
        name.setPromptText("Your name");

        Button greet = new Button("Greet");
        // isBlank also counts text of only whitespace as empty.
        greet.setOnAction(e -> status.setText("Hello, " + (name.getText().isBlank() ? "world" : name.getText())));

        ChoiceBox<String> colour = new ChoiceBox<>();
        colour.getItems().addAll("Red", "Green", "Blue");
        colour.setOnAction(e -> status.setText("Colour: " + colour.getValue()));

        Button open = new Button("Open file...");
        open.setOnAction(e -> {
            // showOpenDialog blocks until the dialog closes and returns null on cancel, which the
            // next line reports.
            File file = new FileChooser().showOpenDialog(stage);
            status.setText(file == null ? "No file chosen" : "Chosen: " + file.getName());
        });

        // Stacks the controls top to bottom with 10 pixels between them, inside 12 pixels of
        // padding.
        VBox root = new VBox(10, name, greet, colour, open, status);
        root.setPadding(new Insets(12));
        stage.setTitle("JavaFX demo");
        stage.setScene(new Scene(root, 360, 240));
        stage.show();
    }
}
