package com.vaadin.swingbridge.javafx;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Per-session registry of {@link Claim}s, each of which may be bound to the id of the window it
 * owns.
 *
 * <p>A claim is created for a session with no window id, and bound to a window id later. The
 * session-wide {@link #BY_SESSION index} lets callers decide which claim of a session handles a
 * given window.
 */
final class SessionWindowClaims {

    static final class Claim {
        private final String sessionId;
        /**
         * Written by claim and read by handles or claimedByOthers, possibly on other threads.
         */
        private volatile String windowId;

        private Claim(String sessionId) {
            this.sessionId = sessionId;
        }

        String windowId() {
            return windowId;
        }
    }

    private static final Map<String, List<Claim>> BY_SESSION = new ConcurrentHashMap<>();

    private SessionWindowClaims() {
    }

    /** Registers a new claim for {@code sessionId} with no window id yet. */
    static Claim attach(String sessionId) {
        Claim claim = new Claim(sessionId);
        // Copy-on-write lets readers iterate without locking. Insertion order keeps the most
        // recent claim last.
        BY_SESSION.compute(sessionId, (k, claims) -> {
            List<Claim> list = claims != null ? claims : new CopyOnWriteArrayList<>();
            list.add(claim);
            return list;
        });
        return claim;
    }

    /** Binds {@code claim} to {@code windowId}. */
    static void claim(Claim claim, String windowId) {
        claim.windowId = windowId;
    }

    /** Unregisters {@code claim}, dropping the session bucket once empty. */
    static void detach(Claim claim) {
        BY_SESSION.computeIfPresent(claim.sessionId, (k, claims) -> {
            claims.remove(claim);
            // Returning null removes the session entry inside computeIfPresent, so a concurrent
            // attach gets a fresh list.
            return claims.isEmpty() ? null : claims;
        });
    }

    /**
     * Whether {@code claim} should act on an event delivered for {@code windowId}.
     * Walks {@code windowId} up its owner chain ({@code ownerOf}) until it reaches the window bound
     * to {@code claim} (handled), a window bound to another claim of the same session (not
     * handled), or the end of the chain or a cycle. In the last case the most recently attached
     * claim of the session handles the event.
     */
    static boolean handles(Claim claim, String windowId, Function<String, String> ownerOf) {
        Set<String> others = claimedByOthers(claim);
        Set<String> seen = new HashSet<>();
        String id = windowId;
        // seen ends the walk on a cycle, and a null owner ends it at the top of the chain.
        while (id != null && seen.add(id)) {
            // An unbound claim never matches here, since id is non-null. It can then be chosen
            // only by isMostRecent.
            if (id.equals(claim.windowId)) return true;
            if (others.contains(id)) return false;
            id = ownerOf.apply(id);
        }
        return isMostRecent(claim);
    }

    /**
     * The window ids currently bound to the other claims of {@code claim}'s session.
     */
    static Set<String> claimedByOthers(Claim claim) {
        Set<String> ids = new HashSet<>();
        for (Claim other : BY_SESSION.getOrDefault(claim.sessionId, List.of())) {
            String id = other.windowId;
            if (other != claim && id != null) ids.add(id);
        }
        return ids;
    }

    /** Whether {@code claim} is the most recently registered claim of its session. */
    private static boolean isMostRecent(Claim claim) {
        List<Claim> claims = BY_SESSION.getOrDefault(claim.sessionId, List.of());
        // A detached claim is no longer in the list and never counts as most recent.
        return !claims.isEmpty() && claims.get(claims.size() - 1) == claim;
    }
}
