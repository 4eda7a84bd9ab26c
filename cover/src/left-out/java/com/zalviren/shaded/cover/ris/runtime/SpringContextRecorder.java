/*
 * Records a Spring application context as metadata by reaching Spring only through ReflectionUtil.
 * record reads the bean factory, keeps the bean names not in request, session or websocket scope,
 * and fetches every kept bean into a map before any metadata is emitted. recordBeans then emits
 * one context-refresh record, followed by one bean record per kept name. Each bean record carries
 * the bean's dependencies and its factory bean, both resolved against that prefetched map, so
 * beans that were filtered out never appear as dependencies.
 */
package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.InvocationRecorder.ShadowVisitor;
import com.zalviren.shaded.cover.ris.runtime.util.DiagnosticLog;
import com.zalviren.shaded.cover.ris.runtime.util.IdentitySet;
import com.zalviren.shaded.cover.ris.runtime.util.KeyedMap;
import com.zalviren.shaded.cover.ris.runtime.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * Provide recording a Spring BeanFactory.
 */
public class SpringContextRecorder {
  /**
   * Spring ApplicationContext reference.
   */
  private final Object applicationContext;
  private final Object beanFactory;
  private final String[] allBeanNames;
  /**
   * Subset of allBeanNames without request, session and websocket scoped beans; its iteration
   * order is the order in which bean records are emitted.
   */
  private final IdentitySet<String> beanNames;

  /**
   * Holds an instance only for names in beanNames, so dependency and factory lookups by name can
   * only resolve kept beans.
   */
  private final KeyedMap<String, Object> beans;

  /**
   * True unless assertions are enabled for this class, so the AssertionError checks below run only
   * under -ea.
   */
  private static boolean checksDisabled = !SpringContextRecorder.class.desiredAssertionStatus();

  private SpringContextRecorder(Object applicationContext, Object beanFactory,
                                String[] allBeanNames, IdentitySet<String> beanNames, KeyedMap<String, Object> beans) {
    this.applicationContext = applicationContext;
    this.beanFactory = beanFactory;
    this.allBeanNames = allBeanNames;
    this.beanNames = beanNames;
    this.beans = beans;
  }

  /**
   * Record a Spring BeanFactory.
   *
   * <p>Generate the Spring context refresh and Spring bean metadata.</p>
   *
   * @param applicationContext the Spring application context reference.
   */
  public static void record(Object applicationContext) {
    // Any Exception, including the checked reflective ones, is rethrown as IllegalStateException;
    // an AssertionError is not an Exception and propagates unwrapped.
    try {
      final Object beanFactory = ReflectionUtil.getBeanFactory(applicationContext);
      final String[] allBeanNames = ReflectionUtil.beanNamesOf(beanFactory);
      final IdentitySet<String> beanNames = new IdentitySet<>();
      // Exclude the beans in request, session and websocket scopes.
      for (String beanName : allBeanNames) {
        final Object beanDefinition = ReflectionUtil.getBeanDefinition(beanFactory, beanName);
        final String scope = ReflectionUtil.scopeOf(beanDefinition);
        final boolean unrecorded = "request".equals(scope)
            || "session".equals(scope)
            || "websocket".equals(scope);
        if (!unrecorded) {
          beanNames.add(beanName);
        }
      }

      // Collect the set of important beans and populate a map.
      final KeyedMap<String, Object> beans = new KeyedMap<>(beanNames.snapshot());

      // Every kept bean is fetched before recording starts, so collectDependencies and
      // findFactoryBean can resolve any kept bean whatever its position in the iteration order.
      for (String beanName : beanNames) {
        final Object bean = ReflectionUtil.getBean(beanFactory, beanName);
        if (!checksDisabled && bean == null)
          throw new AssertionError(ShadowVisitor.format(
              "Spring bean '%s' not found in the BeanFactory", beanName));
        beans.put(beanName, bean);
      }

      // Record the context, beans, and dependencies.
      final SpringContextRecorder springContextRecorder = new SpringContextRecorder(
          applicationContext, beanFactory, allBeanNames, beanNames, beans);
      springContextRecorder.recordBeans();
    } catch (Exception ex) {
      // The cause is kept, so the underlying reflective failure stays visible.
      throw new IllegalStateException("Unable to record Spring context", ex);
    }
  }

  /**
   * Record the context refresh, then each bean.
   */
  private void recordBeans() throws IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    final String applicationContextId = ReflectionUtil.applicationContextId(applicationContext);
    // The count covers every bean, including the excluded scopes: with 10 beans of which 2 are
    // request scoped, the refresh reports 10 while only 8 bean records follow.
    Metadata.springContextRefresh(
        applicationContextId, this.applicationContext, this.allBeanNames.length);
    for (String id : this.beanNames) {
      final Object bean = this.beans.get(id);

      if (!checksDisabled && bean == null)
        throw new AssertionError();

      final Object beanDefinition = ReflectionUtil.getBeanDefinition(this.beanFactory, id);
      final String scope = ReflectionUtil.scopeOf(beanDefinition);
      final int role = ReflectionUtil.roleOf(scope);
      final IdentitySet<Object> dependencies = collectDependencies(id);
      // The factory bean is treated as one more dependency of the bean it produces.
      final Object factory = findFactoryBean(id, beanDefinition);
      if (factory != null) {
        dependencies.add(factory);
      }

      final Class<?> beanClass = bean.getClass();
      final Class<?> publicClass = ReflectionUtil.resolveBeanClass(beanClass);
      final Object[] deps = dependencies.toArray(Object.class);
      // source stays null unless the bean has a factory bean, in which case it is that factory
      // bean's id.
      final Object source = !ReflectionUtil.hasFactoryBean(bean) ? null
          : ReflectionUtil.factoryBeanId(ReflectionUtil.factoryBean(bean));
      Metadata.springBean(id, publicClass, bean, source, role, factory, deps, this.applicationContext);
    }
  }

  /**
   * Collect the dependencies for a given bean, and return them as an identity set.
   *
   * @param beanName the name (id) of the bean.
   * @return the dependencies.
   */
  private IdentitySet<Object> collectDependencies(String beanName) throws IllegalAccessException,
      NoSuchMethodException, InvocationTargetException {
    final String[] names = ReflectionUtil.dependencyNamesOf(beanFactory, beanName);
    final IdentitySet<Object> dependencies = new IdentitySet<>(names.length);
    for (int i = 0; i < names.length; i++) {
      final Object bean = this.beans.get(names[i]);
      // A dependency missing from the map, such as a session-scoped bean, is logged and skipped
      // instead of aborting the whole recording.
      if (bean == null) {
        final String message = "runtime: the dependency '%s'"
            + " of bean '%s' cannot be found in the BeanFactory";
        DiagnosticLog.logError(message, names[i], beanName);
      } else {
        dependencies.add(bean);
      }
    }
    return dependencies;
  }

  /**
   * Find a possible factory bean for the given bean id.
   *
   * @param beanName     the name of the bean.
   * @param beanDefinition the bean definition.
   * @return the factory bean, or {@code null}.
   */
  private Object findFactoryBean(String beanName, Object beanDefinition)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    final String factoryBeanName = ReflectionUtil.factoryBeanName(beanDefinition);
    final String factoryMethodName = ReflectionUtil.factoryMethodName(beanDefinition);
    Object factoryBean;
    // With no factory method the bean is not factory-produced; a named factory bean is looked up
    // in the map; otherwise the factory method is looked up by its class.
    if (factoryMethodName == null) {
      factoryBean = null;
    } else if (factoryBeanName != null) {
      factoryBean = beans.get(factoryBeanName);
      if (!checksDisabled && factoryBean == null)
        throw new AssertionError(ShadowVisitor.format(
            "Bean '%s' is the factory of bean '%s', but cannot be found in the BeanFactory",
            factoryBeanName, beanName));
    } else {
      try {
        final Class<?> factory = ReflectionUtil.factoryClass(beanDefinition);
        // The factory class is resolved first, and the bean factory is then searched for a bean of
        // that class.
        factoryBean = ReflectionUtil.findBeanByClass(this.beanFactory, factory);
      } catch (ReflectiveOperationException re) {
        // A reflective failure here yields a null factory rather than propagating, so the bean is
        // still recorded without one.
        DiagnosticLog.logError("runtime: unable to find source factory for bean '%s'", beanName);
        factoryBean = null;
      }
    }
    return factoryBean;
  }
}
