/*
 * Checks that the rewritten Spring transaction attribute source empties its attribute cache when a
 * class event fires. fillCache loads the rewritten class, fills a cache by looking up every
 * declared method of the named classes, and returns the live map. The test and main then fire an
 * event through ReloaderFactory and read the size again.
 */
package org.zeroturnaround.javarebel.integration.spring.tx.cbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import org.junit.Test;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class AbstractFallbackTransactionAttributeSourceCBPTest {

  // The agent's part: rewrite the Spring class before it loads, then fill a new instance's cache
  static Map<?, ?> fillCache(String[] classNames) throws Exception {
    ClassPool cp = ClassPool.getDefault();
    CtClass ctClass = cp.get("org.springframework.transaction.interceptor.AbstractFallbackTransactionAttributeSource");
    new AbstractFallbackTransactionAttributeSourceCBP().process(cp, null, ctClass);
    Field cache = ctClass.toClass(TransactionAttributeSource.class).getDeclaredField("attributeCache");
    TransactionAttributeSource source = new AnnotationTransactionAttributeSource();
    for (String name : classNames) {
      for (Method m : Class.forName(name).getDeclaredMethods()) {
        // Each lookup caches an entry for the method and its class.
        source.getTransactionAttribute(m, m.getDeclaringClass());
      }
    }
    cache.setAccessible(true);
    // Returns the instance's own map, so later size checks see any clearing.
    return (Map<?, ?>) cache.get(source);
  }

  public static void main(String[] args) throws Exception {
    Map<?, ?> cache = fillCache(args);
    System.out.println(cache.size());
    // Prints the size before and after the event, with no assertion.
    ReloaderFactory.getInstance().fireClassEvent(0, null);
    System.out.println(cache.size());
  }

  @Test
  public void classEventClearsCache() throws Exception {
    // Uses the test class's own methods, so the cache is never empty before the event.
    Map<?, ?> cache = fillCache(new String[] {getClass().getName()});
    assertNotEquals(0, cache.size());
    ReloaderFactory.getInstance().fireClassEvent(0, null);
    assertEquals(0, cache.size());
  }
}
