package com.vaadin.swingbridge.migration.guardrails.samples;

import java.util.ArrayList;
import java.util.List;

/** Breaks the static-state rule twice. */
public class MutableStaticSample {

    static int counter;
    static final List<String> NAMES = new ArrayList<>();
}
