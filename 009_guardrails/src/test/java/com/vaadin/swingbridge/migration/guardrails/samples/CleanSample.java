package com.vaadin.swingbridge.migration.guardrails.samples;

import java.util.ArrayList;
import java.util.List;

/** Breaks no rule: constants, per-instance state, an enum and an assert. */
public class CleanSample {

    static final int LIMIT = 10;
    static final String NAME = "clean";

    private final List<String> items = new ArrayList<>();

    /** Its compiler-made $VALUES array is not application state. */
    public enum Mode { ON, OFF }

    void add(String item) {
        assert item != null;
        items.add(item);
    }
}
