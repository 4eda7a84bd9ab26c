/*
 * Records a Spring application context reflectively through RuntimeUtil, then reports it to
 * Metadata. recordContext keeps the non-abstract bean definitions whose scope is not request,
 * session or websocket, and fetches each kept bean into a name-keyed map. If a fetch throws, that
 * bean is left out and a warning is logged. recordBeans then reports the context and each bean,
 * with its scope code, resolved dependencies, factory host and proxy target. Finally it reports
 * class-path property sources.
 */
package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.shaded.cover.ris.runtime.util.CustomHashMap;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.cover.ris.runtime.util.StringFormat;

import java.lang.reflect.InvocationTargetException;

/**
 * Auxiliary class for recording the state of a Spring framework's
 * application context.
 */
public class SpringContextRecorder {
  /**
   * The application context, read again for its name, environment and property sources.
   */
  private final Object context;
  private final Object beanFactory;
  /**
   * All definition names, including the ones filtered out; only the count is reported.
   */
  private final String[] beanNames;
  private final ObjectList<String> recordedNames;
  /**
   * Holds only beans that were kept and fetched successfully; both dependency and factory lookups
   * resolve names through it.
   */
  private final CustomHashMap<String, Object> beanMap;

  private SpringContextRecorder(
      Object context, //
      Object beanFactory, //
      String[] beanNames, //
      ObjectList<String> recordedNames, //
      CustomHashMap<String, Object> beanMap) {
    this.context = context;
    this.beanFactory = beanFactory;
    this.beanNames = beanNames;
    this.recordedNames = recordedNames;
    this.beanMap = beanMap;
  }

  /**
   * Any failure outside the per-bean fetch aborts the whole recording and is rethrown as
   * IllegalStateException.
   */
  public static void recordContext(Object context) {
    try {
      Object beanFactory = RuntimeUtil.getBeanFactory(context);

      String[] beanNames;
      beanNames = RuntimeUtil.getBeanDefinitionNames(beanFactory);

      // Filter out beans with any of the following properties:
      // - abstract definitions
      // - request, session or websocket scopes
      ObjectList<String> recordedNames = new ObjectList<String>();

      for (String beanName : beanNames) {
        Object beanDefinition;

        if (RuntimeUtil.isAbstract(
            beanDefinition = RuntimeUtil.getBeanDefinition(
              beanFactory, beanName))) {
          continue;
        }

        // A scope that is null or anything other than the three excluded names keeps the bean.
        String scope = RuntimeUtil.getScope(beanDefinition);

        if (!("request".equals(scope) || //
            "session".equals(scope) || //
            "websocket".equals(scope))) {
          recordedNames.add(beanName);
        }
      }

      // Map the recorded bean names to their beans.
      CustomHashMap<String, Object> beanMap = //
      new CustomHashMap<String, Object>(recordedNames.size());

      for (String beanName : recordedNames) {
        Object bean;

        try {
          bean = RuntimeUtil.getBeanByName(beanFactory, beanName);
        } catch (Exception e) {
          Throwable cause = e;

          // A reflective call wraps the bean's own exception, so it is unwrapped for the log.
          if (cause instanceof InvocationTargetException) {
            cause = cause.getCause();
          }

          // need to exclude beans that throw on this
          Log.warn( //
            "runtime: unable to fetch bean '%s' from the application " + //
              "context, ignoring it:", //
            beanName, //
            cause);
          continue;
        }

        assert bean != null : StringFormat.format(
          "Spring bean '%s' not found in the BeanFactory", beanName);

        beanMap.put(beanName, bean);
      }

      // Per-bean recording happens only after the map is complete, because dependencies and
      // factories are looked up in it.
      new SpringContextRecorder(context, beanFactory, beanNames, recordedNames,
        beanMap).recordBeans();
    } catch (Exception e) {
      throw new IllegalStateException("Unable to record Spring context", e);
    }
  }

  private void recordBeans() throws IllegalAccessException, //
      NoSuchMethodException, //
      InvocationTargetException {
    String appName = RuntimeUtil.getApplicationName(context);

    // Reports the context before any of its beans.
    Metadata.springContextRefresh(appName, context, beanNames.length);

    for (String beanName : recordedNames) {
      try {
        // A failure on one bean is logged and the remaining beans are still recorded.
        recordBean(beanName);
      } catch (Exception e) {
        Throwable cause = e;

        if (cause instanceof InvocationTargetException) {
          cause = cause.getCause();
        }

        Log.warn( //
          "runtime: unable to record details of bean '%s', ignoring it:", //
          beanName, //
          cause);
      }
    }

    recordPropertySources(context);
  }

  private void recordBean(String name) throws IllegalAccessException, //
      NoSuchMethodException, //
      InvocationTargetException {
    Object bean = beanMap.get(name);
    int scopeCode;

    if (bean == null) {
      // The fetch failure was already logged when beanMap was built.
      return;
    }

    assert bean != null : "Expected non-null bean";

    Object beanDefinition = RuntimeUtil
        .getBeanDefinition(beanFactory, name);
    // Reads the scope again from the definition and encodes it as a code for Metadata.
    scopeCode = RuntimeUtil.scopeToCode(RuntimeUtil.getScope(beanDefinition));

    ObjectList<Object> depList = dependenciesOf(name);
    Object host;

    // When the bean comes from a factory method on another bean, that host also counts as a
    // dependency.
    if ((host = findSourceFactory(name, beanDefinition)) != null) {
      depList.add(host);
    }

    Class<?> klass = beanClassOf(bean);
    // Null unless the bean is an advised proxy, in which case it is the proxy's target.
    Object parent = parentOf(bean);

    Object[] dependencies = //
      depList.toArray(Object.class);

    Metadata.springBean(name, klass, bean, parent, scopeCode, host, dependencies,
      context);
  }

  private static Object parentOf(Object bean) throws IllegalAccessException, //
      NoSuchMethodException, //
      InvocationTargetException {
    if (!RuntimeUtil.isAdvised(bean)) {
      return null;
    }

    Object targetSource = RuntimeUtil.getTargetSource(bean);
    return RuntimeUtil.getTarget(targetSource);
  }

  private static Class<?> beanClassOf(Object bean) {
    return RuntimeUtil.unproxiedClass(bean.getClass());
  }

  /**
   * Dependency names are resolved through beanMap. Names that are absent, such as filtered-scope
   * or unfetchable beans, are logged and left out.
   */
  private ObjectList<Object> dependenciesOf(String name) //
      throws IllegalAccessException, //
      NoSuchMethodException, //
      InvocationTargetException {
    String[] deps = RuntimeUtil.getDependenciesForBean(beanFactory, name);
    ObjectList<Object> depList = new ObjectList<>(deps.length);

    for (int idx = 0; idx < deps.length; ++idx) {
      Object match = beanMap.get(deps[idx]);

      if (match == null) {
        Log.log( //
          "runtime: the dependency '%s' of bean '%s' " + //
            "cannot be found in the BeanFactory", //
          deps[idx], //
          name);
      } else {
        depList.add(match);
      }
    }

    return depList;
  }

  private Object findSourceFactory(String beanName, Object beanDefinition) //
      throws IllegalAccessException, //
      NoSuchMethodException, //
      InvocationTargetException {
    Object factory;
    String fbName = RuntimeUtil.getFactoryBeanName(beanDefinition);
    String fmName;

    // Three cases: no factory method gives null; a named factory bean is taken from beanMap;
    // otherwise the factory is looked up by the definition's bean class.
    if ((fmName = RuntimeUtil.getFactoryMethodName(beanDefinition)) == null) {
      // No factory method: there is no source factory
      factory = null;
    } else if (fbName != null) {
      // A factory bean is named: take it from the bean map
      factory = beanMap.get(fbName);

      assert factory != null : StringFormat.format( //
        "Bean '%s' is the factory of bean '%s', but cannot be found " + //
          "in the BeanFactory", //
        fbName, //
        beanName);
    } else {
      // Otherwise resolve the factory by the bean class
      Class<?> beanClass;

      try {
        beanClass = RuntimeUtil.getBeanClass(beanDefinition);
        factory = RuntimeUtil.getBeanByType(beanFactory, beanClass);
      } catch (ReflectiveOperationException e) {
        Log.log("runtime: unable to find source factory for bean '%s'", //
          beanName);
        factory = null;
      }
    }

    return factory;
  }

  private void recordPropertySources(Object context) //
      throws IllegalAccessException, //
      NoSuchMethodException, //
      InvocationTargetException {
    Object environment = RuntimeUtil.getEnvironment(context);
    Iterable<?> sources = //
      (Iterable<?>) RuntimeUtil.getPropertySources(environment);

    // Each source is handed on by class name and source name; recordPropertySource decides which
    // ones are reported.
    for (Object source : sources) {
      String cls = source.getClass().getName();
      String name = RuntimeUtil.getName(source);

      Object[] details = {cls, name};

      recordPropertySource(context, cls, name);
    }
  }

  private void recordPropertySource( //
      Object context, //
      String cls, //
      String name) {
    String classPathResourceName;

    // Only a ResourcePropertySource whose name has the class-path form is reported; other sources
    // are ignored.
    if ("org.springframework.core.io.support.ResourcePropertySource" //
        .equals(cls)
        && (classPathResourceName = extractClassPathResource( //
          name)) != null) {
      Metadata.springPropertySource( //
        context, //
        Metadata.ResourceKind.CLASS_PATH_RESOURCE.name(), //
        classPathResourceName);
    }
  }

  private static String extractClassPathResource(String name) {
    final String prefixClPrS = "class path resource [";
    final String suffixClPrS = "]";

    if (!(name.startsWith(prefixClPrS) && name.endsWith(suffixClPrS))) {
      Log.log("could not capture class name from property resource. Found: %s",
        name);

      return null;
    }

    // For "class path resource [app.properties]", this strips the 21-character prefix and the "]"
    // suffix, leaving "app.properties".
    return name.substring(prefixClPrS.length(), //
      name.length() - suffixClPrS.length());
  }
}
