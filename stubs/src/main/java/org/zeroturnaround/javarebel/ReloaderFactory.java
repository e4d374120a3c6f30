// Stands in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();
  private final List<WeakReference> listeners = new ArrayList<WeakReference>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void addClassReloadListener(WeakReference listener) {
    listeners.add(listener);
  }

  // The agent sending a class event to each listener still alive
  public void fireClassEvent(int eventType, Class klass) {
    for (WeakReference ref : listeners) {
      ClassEventListener listener = (ClassEventListener) ref.get();
      if (listener != null) {
        listener.onClassEvent(eventType, klass);
      }
    }
  }
}
