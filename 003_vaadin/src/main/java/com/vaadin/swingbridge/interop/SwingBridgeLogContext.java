package com.vaadin.swingbridge.interop;

/**
 * Logging context exposed to bridged Swing code.
 *
 * <p>Bridged Swing code can read the current run ID and session ID
 * and include them in log records and exception reports.</p>
 *
 * <h2>SLF4J MDC snippet</h2>
 *
 * <pre>{@code
 * String runId     = SwingBridgeLogContext.runId();
 * String sessionId = SwingBridgeLogContext.sessionId();
 * try {
 *   MDC.put("runId", runId);
 *   MDC.put("sessionId", sessionId);
 *   logger.info("rendering chart");
 * } finally {
 *   MDC.remove("runId");
 *   MDC.remove("sessionId");
 * }
 * }</pre>
 *
 * <p>While no {@link Resolver} is installed every accessor returns
 * {@code null}.</p>
 */
public final class SwingBridgeLogContext {

  private SwingBridgeLogContext() {
  }

  /**
   * Strategy object backing the accessors.
   */
  private static volatile Resolver resolver;

  /**
   * Returns the current run ID, or {@code null} if there is none.
   */
  public static String runId() {
    // Read the volatile field once into a local, so a concurrent install cannot set it to null
    // between the check and the call.
    Resolver r = resolver;
    return r == null ? null : r.runId();
  }

  /**
   * Returns the current Vaadin session ID, or {@code null} if there is none.
   */
  public static String sessionId() {
    Resolver r = resolver;
    return r == null ? null : r.sessionId();
  }

  /**
   * Returns the current user name, or {@code null} if there is none.
   */
  public static String userName() {
    Resolver r = resolver;
    return r == null ? null : r.userName();
  }


  /**
   * Resolver implementation installed by the runtime.
   */
  public interface Resolver {
    String runId();

    String sessionId();

    String userName();

    void setUser(String user);

    void reportIncident(String message, Throwable throwable);
  }

  /**
   * Installs a {@link Resolver} that the static accessors consult,
   * replacing any previous one.
   *
   * @param runtimeResolver resolver to install
   */
  public static void install(Resolver runtimeResolver) {

    // The volatile write makes the new resolver visible to all threads. Passing null uninstalls
    // it, so accessors return null again and incidents go to standard error.
    resolver = runtimeResolver;
  }

  /**
   * Returns {@code true} when a resolver is installed.
   *
   * @return {@code true} when a resolver is installed
   */
  public static boolean isBridged() {
    return resolver != null;
  }

  /**
   * Passes the user name to the installed resolver, if any.
   */
  public static void setUser(String user) {
    // Same single read as in runId(). With no resolver the user name is silently dropped.
    Resolver r = resolver;
    if (r != null) {

      r.setUser(user);
    }

  }

  /**
   * Reports an incident to the installed resolver, or to standard error
   * when none is installed.
   */
  public static void reportIncident(String message, Throwable throwable) {
    Resolver r = resolver;
    if (r != null) {
      r.reportIncident(message, throwable);
    } else {
      // Unbridged fallback. A null throwable adds nothing further; otherwise its stack trace also
      // goes to standard error.
      System.err.println("[incident] " + message);
      if (throwable != null) {
        throwable.printStackTrace();
      }
    }

  }
}
