package com.vaadin.swingbridge.example.swingapp;

import com.vaadin.swingbridge.interop.ExposedMethod;
import com.vaadin.swingbridge.interop.InstanceProvider;

import java.awt.Frame;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Swing-side class of the example: its jar lies in the applibs folder beside the
 * guest app, and the example's build generates {@code GreeterBridge} from it.
 */
public class Greeter {

    private static final Greeter INSTANCE = new Greeter();

    @InstanceProvider
    public static Greeter getInstance() {
        return INSTANCE;
    }

    @ExposedMethod
    public String greet(String name) {
        return "Hello " + name + " from " + Thread.currentThread().getName();
    }

    /** Tells the listener the titles of the app's open frames, once. */
    @ExposedMethod
    public void onFrameTitles(Consumer<String> listener) {
        SwingUtilities.invokeLater(() -> {
            StringBuilder titles = new StringBuilder();
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()) {
                    titles.append(titles.isEmpty() ? "" : ", ").append(frame.getTitle());
                }
            }
            listener.accept(titles.toString());
        });
    }
}
