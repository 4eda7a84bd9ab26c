/*
 * Builds a fake test class that mirrors a test model's annotations, fields and superclass, then
 * asks a SpringProxy to make an ApplicationContext from it. create fills in the class.
 * createContext defines it in a fresh loader, and only while makeContext runs does it swap the
 * thread context class loader and relax execution permissions.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.codegen.AnnotationSpec;
import com.zalviren.cover.codegen.FakeTestClass;
import com.zalviren.cover.classloading.InMemoryClassLoader;
import com.zalviren.cover.codegen.FieldSpec;
import com.zalviren.cover.loading.ClassLoaders;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.TestModel;

import java.net.URL;

/**
 * Generated class used to load the Spring ApplicationContext.
 */
public final class SpringContextLoader extends FakeTestClass {

    public static SpringContextLoader create(TestModel tir, String testPackage) {
        SpringContextLoader contextLoader = new SpringContextLoader();
        contextLoader.setPackageName(testPackage);
        // Only annotations whose type reports a class name are copied; the rest are dropped.
        tir
          .getAnnotations()
          .stream()
          .filter(annotation -> annotation.getType().getClassName().isPresent())
          .map(AnnotationSpec::fromAnnotation)
          .forEach(contextLoader::addAnnotation);
        tir.getFields().stream().map(FieldSpec::fromTir).forEach(contextLoader::addField);
        tir.getSuperClass().ifPresent(contextLoader::setSuperClass);
        return contextLoader;
    }

    /**
     * Create the effective ApplicationContext.
     *
     * @param proxyStub  The SpringProxy to use to provide the context.
     * @param classLoader The parent of the class loader within which this class will be defined.
     * @return the ApplicationContext created by the proxy
     */
    public ApplicationContext createContext(SpringProxy proxyStub, ClassLoader classLoader)
        throws LibraryLinkageException, MissingBeanException, BeanInstantiationException {
        // A new in-memory loader with no extra URLs, whose parent is the given loader, so each
        // call defines the class afresh.
        InMemoryClassLoader targetLoader = ClassLoaders.create(classLoader, new URL[0]);
        Class<?> contextClass = defineClass(targetLoader);
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        try (UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup policy =
               new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
            // While the proxy builds the context, the thread context loader points at the loader
            // that defined the generated class.
            Thread.currentThread().setContextClassLoader(contextClass.getClassLoader());
            return proxyStub.makeContext(contextClass);
        } finally {
            // Restored in finally so that a failing makeContext, for example one throwing
            // MissingBeanException, does not leave the thread on the temporary loader. By this
            // point the permission policy has already been closed by the try-with-resources.
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }
}
