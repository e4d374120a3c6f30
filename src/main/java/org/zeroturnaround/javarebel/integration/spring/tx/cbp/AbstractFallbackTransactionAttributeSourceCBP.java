/*
 * Rewrites a loaded class with Javassist so that each instance listens for class reload events and
 * empties its cache on every event. The constructor registers the new instance, and the added
 * onClassEvent method clears whichever cache field the class declares.
 */
package org.zeroturnaround.javarebel.integration.spring.tx.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class AbstractFallbackTransactionAttributeSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as ReloaderFactory and
    // WeakReference.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(VersionStats.class.getName());

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // This requires a no-argument constructor, so a class without one fails here with
    // NotFoundException.
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    // $0 is the constructed instance, and it is registered through a weak reference.
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

    ctClass.addMethod(CtNewMethod.make("public int priority() {   return PRIORITY_CORE + 9900; }", ctClass));

    // The cache field name differs between versions; clear whichever one is declared
    final String[] cacheFields = new String[] {"attributeCache", "cache"};
    final String cacheField = findExistingField(ctClass, cacheFields);
    // The event type and class arguments are ignored, so every event clears the whole cache.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {  " + cacheField + ".clear();}", ctClass));
  }

  // Returns the first candidate declared on the class, or rethrows the last lookup failure
  private String findExistingField(CtClass ctClass, String[] cacheFields) throws NotFoundException {
    NotFoundException exception = null;
    for (int i = 0; i < cacheFields.length; i++) {
      try {
        return ctClass.getDeclaredField(cacheFields[i]).getName();
      } catch (NotFoundException ne) {
        exception = ne;
      }
    }
    // With an empty candidate array, exception is still null and throwing it raises
    // NullPointerException.
    throw exception;
  }
}
