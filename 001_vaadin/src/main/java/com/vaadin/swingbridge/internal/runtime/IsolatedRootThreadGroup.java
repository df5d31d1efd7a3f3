package com.vaadin.swingbridge.internal.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;

/**
 * A per-tenant root {@link ThreadGroup} whose
 * {@linkplain ThreadGroup#getParent() parent} is {@code null}. That null parent
 * makes it the top of the thread-group tree for every thread created below it,
 * so each tenant's threads resolve to their own {@code IsolatedRootThreadGroup}
 * via {@link #currentAnchor()}.
 * <p>
 * {@link ThreadGroup}'s {@code parent} field is {@code final} and the public
 * constructors always assign a parent, so the group is constructed with the
 * current thread's group as parent and the inherited {@code parent} field is
 * then reflectively written to {@code null}.
 * <p>
 * {@code ThreadGroup.parent} is a private field in {@code java.base}'s
 * {@code java.lang} package; accessing it requires:
 *
 * <pre>
 * --add-opens=java.base/java.lang=ALL-UNNAMED
 * </pre>
 */
final class IsolatedRootThreadGroup extends ThreadGroup {

    /**
     * Resolved once at class initialization; if that fails the error is thrown then and the class
     * cannot be used afterwards.
     */
    private static final Field PARENT_FIELD = parentField();

    IsolatedRootThreadGroup(String name) {
        // super(name) attaches the group under the current thread's group; the parent is cleared
        // only after that.
        super(name);
        try {
            // After this write getParent() returns null, which is what ends the walk in
            // currentAnchor at this group.
            PARENT_FIELD.set(this, null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(
                    "Cannot null ThreadGroup.parent: the JDK rejected the "
                            + "final-field write (reflective final mutation may "
                            + "have been hardened). IsolatedRootThreadGroup "
                            + "needs revisiting.",
                    e);
        }
    }

    /**
     * The {@code IsolatedRootThreadGroup} that roots the calling thread's
     * group tree, or {@code null} when there is none: walk
     * {@link ThreadGroup#getParent()} until it returns {@code null}, then check
     * the top. Anything that is not an {@code IsolatedRootThreadGroup} (such as
     * the JVM's own root group) resolves to {@code null}.
     */
    static IsolatedRootThreadGroup currentAnchor() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // No group means no tenant.
        if (group == null) {
            return null;
        }
        ThreadGroup parent;
        // Stops at the topmost group, so a group nested at any depth below a tenant root resolves
        // to that root.
        while ((parent = group.getParent()) != null) {
            group = parent;
        }
        // Threads outside any tenant reach the JVM's own root group and get null.
        return group instanceof IsolatedRootThreadGroup anchor ? anchor : null;
    }

    private static Field parentField() {
        try {
            Field f = ThreadGroup.class.getDeclaredField("parent");
            // Throws InaccessibleObjectException when java.lang is not opened to this code's
            // module.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(new IllegalStateException(
                    "ThreadGroup has no 'parent' field — JDK internals "
                            + "changed; IsolatedRootThreadGroup needs revisiting.",
                    e));
        } catch (InaccessibleObjectException e) {
            throw new ExceptionInInitializerError(new IllegalStateException(
                    "Cannot access ThreadGroup.parent via reflection; add "
                            + "--add-opens=java.base/java.lang=ALL-UNNAMED to "
                            + "the JVM command line.",
                    e));
        }
    }
}
