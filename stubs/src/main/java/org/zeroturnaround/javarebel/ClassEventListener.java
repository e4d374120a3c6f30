// Stands in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_CORE = 0;

  void onClassEvent(int eventType, Class klass);
}
