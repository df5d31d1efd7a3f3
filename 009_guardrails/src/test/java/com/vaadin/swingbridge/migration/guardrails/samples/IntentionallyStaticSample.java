/*
 * Gives the static-state check one field of each failing kind, a final atomic and a non-final
 * field, so a passing check shows the annotation alone exempts both.
 */
package com.vaadin.swingbridge.migration.guardrails.samples;

import com.vaadin.swingbridge.migration.IntentionallyStatic;
import com.vaadin.swingbridge.migration.IntentionallyStatic.Reason;

import java.util.concurrent.atomic.AtomicLong;

/** Mutable static state, exempted by @IntentionallyStatic. */
public class IntentionallyStaticSample {

    @IntentionallyStatic(value = Reason.COUNTER, note = "ids unique across sessions")
    static final AtomicLong IDS = new AtomicLong();

    @IntentionallyStatic(Reason.JVM_INFRASTRUCTURE)
    static Thread shutdownHook;
}
