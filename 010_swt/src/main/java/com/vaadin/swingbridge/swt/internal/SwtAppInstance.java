package com.vaadin.swingbridge.swt.internal;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One launched SWT application as the bridge sees it. It listens to its {@link SwtTenant}, passes
 * browser input on to it, and tells the current {@link Viewer} about cursor changes and the exit.
 */
public final class SwtAppInstance implements SwtTenantListener, InputTarget {

  /** The component showing the application, if any. */
  public interface Viewer {

    /** The CSS cursor over the application changed. */
    void onCursor(String cssCursor);

    /** The application has exited. */
    void onExit();
  }

  private final String mainClass;
  private final ClassLoader classLoader;
  private final Consumer<SwtAppInstance> released;
  private final CompletableFuture<Void> ready = new CompletableFuture<>();
  private final List<Runnable> exitListeners = new CopyOnWriteArrayList<>();

  private volatile SwtTenant tenant;
  private volatile Viewer viewer;
  private volatile boolean exited;

  /**
   * @param released told once the application has exited, so the host can forget it
   */
  public SwtAppInstance(
      String mainClass, ClassLoader classLoader, Consumer<SwtAppInstance> released) {
    this.mainClass = mainClass;
    this.classLoader = classLoader;
    this.released = released;
  }

  /** Starts {@code tenant}, the runtime's side of this application. */
  public void start(SwtTenant tenant) {
    this.tenant = tenant;
    tenant.start();
  }

  /** {@code true} from start until the application exits. */
  public boolean isRunning() {
    return tenant != null && !exited;
  }

  /** The viewer to tell about cursor changes and the exit; {@code null} while none shows it. */
  public void setViewer(Viewer viewer) {
    this.viewer = viewer;
  }

  public void resize(int width, int height) {
    SwtTenant t = tenant;
    if (t != null) {
      t.resize(width, height);
    }
  }

  /** Asks the application to close its windows, as a user would. */
  public void requestClose() {
    SwtTenant t = tenant;
    if (t != null) {
      t.close();
    }
  }

  /** Stops the application at once. */
  public void destroy() {
    SwtTenant t = tenant;
    if (t != null) {
      t.destroy();
    }
  }

  /** Runs {@code listener} when the application exits, or now if it already has. */
  public synchronized void addExitListener(Runnable listener) {
    if (exited) {
      listener.run();
    } else {
      exitListeners.add(listener);
    }
  }

  /** Completes once the application has a display that accepts tasks. */
  public CompletableFuture<Void> whenReady() {
    return ready;
  }

  String mainClass() {
    return mainClass;
  }

  ClassLoader classLoader() {
    return classLoader;
  }

  /** The current frame, or {@code null} when there is none to capture. */
  SwtFrame capture() {
    SwtTenant t = tenant;
    return t == null ? null : t.capture();
  }

  /** Runs {@code task} on the application's UI thread; {@code false} if it cannot. */
  boolean execute(Runnable task) {
    SwtTenant t = tenant;
    return t != null && t.execute(task);
  }

  @Override
  public void onReady() {
    ready.complete(null);
  }

  @Override
  public void onCursor(String cssClass) {
    Viewer v = viewer;
    if (v != null) {
      v.onCursor(cssClass);
    }
  }

  @Override
  public void onExit() {
    synchronized (this) {
      exited = true;
    }
    ready.completeExceptionally(
        new IllegalStateException("Application exited before its display was ready"));
    Viewer v = viewer;
    if (v != null) {
      v.onExit();
    }
    exitListeners.forEach(Runnable::run);
    exitListeners.clear();
    released.accept(this);
  }

  @Override
  public void pointer(byte kind, int x, int y, int button) {
    SwtTenant t = tenant;
    if (t != null) {
      t.pointer(kind, x, y, button);
    }
  }

  @Override
  public void wheel(int x, int y, int lines) {
    SwtTenant t = tenant;
    if (t != null) {
      t.wheel(x, y, lines);
    }
  }

  @Override
  public void key(byte kind, String key, String code) {
    SwtTenant t = tenant;
    if (t != null) {
      t.key(kind, key, code);
    }
  }

  @Override
  public void flush() {
    SwtTenant t = tenant;
    if (t != null) {
      t.flush();
    }
  }
}
