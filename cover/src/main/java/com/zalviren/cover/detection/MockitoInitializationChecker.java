/*
 * Checks that Mockito on the project classpath can initialize its mock maker by loading Mockito's
 * internal Plugins class in an isolated class loader and calling getMockMaker reflectively. Any
 * failure is searched for a MockitoInitializationException in its cause chain. Only that exception
 * turns into an error on DETECTED_MOCKITO_INITIALIZATION, carrying the message lines, the
 * underlying cause and the build tool. The thread's context class loader points at the project
 * loader during the call and is restored in finally.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.MockitoInitializationMessage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * A detector for Diffblue Cover to check whether current Mockito setup is able to initialize
 * its mock maker.
 */
public class MockitoInitializationChecker extends DetectorBase {
    private static final Logger logger = LoggerFactory.getLogger(MockitoInitializationChecker.class);

    public MockitoInitializationChecker() {
        super(builder().produces(CommonsFacts.DETECTED_MOCKITO_INITIALIZATION)
                .requires(CommonsFacts.SELECTED_CLASSPATH, CommonsFacts.DETECTED_MOCKITO_FRAMEWORK,
                        ConfigurationKeys.BUILD_SYSTEM_NAME));
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener) {
        // The current context loader is saved so that the finally block can put it back whatever
        // happens in the try.
        final ClassLoader prev = Thread.currentThread().getContextClassLoader();
        // Stays null unless a MockitoInitializationException is found. Any other caught failure,
        // such as a missing Plugins class, leaves it null, and the fact is then set to true.
        BaseException exception = null;
        final BuildTool buildSystem =
                ConfigurationKeys.BUILD_SYSTEM_NAME.find(factContext).get();
        final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
        // The null parent exposes only bootstrap classes and the project's jars, so the project's
        // own Mockito is the one that gets initialized.
        try (URLClassLoader projectCL = new URLClassLoader(projectClasspath.toUrls(), null)) {
            // Code running inside the call that looks things up through the context class loader
            // then sees the project classpath rather than this tool's.
            Thread.currentThread().setContextClassLoader(projectCL);

            final Class<?> klass = projectCL.loadClass(
                    "org.mockito.internal.configuration.plugins.Plugins");
            // getMockMaker is static, which is why invoke is given a null target.
            final Method getMockMakerMethod = klass.getDeclaredMethod("getMockMaker");
            // No mocks are created; obtaining the MockMaker only runs its initialization.
            Object mockMaker = getMockMakerMethod.invoke(null);
            // Calling hashCode makes a null mock maker throw a NullPointerException, which is
            // caught below as a RuntimeException.
            mockMaker.hashCode();
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Look for a MockitoInitializationException anywhere in the cause chain.
            Throwable cause = ex;
            while (cause != null) {
                // The match is by class name because the class comes from the project loader, so
                // an instanceof test against a class loaded here would not match.
                if ("org.mockito.exceptions.base.MockitoInitializationException".equals(
                        cause.getClass().getName())) {
                    // This is an initialization exception; map it to a BaseException.
                    exception = new BaseException(
                            new MockitoInitializationMessage(
                                    Arrays.asList(cause.getMessage().trim().split("\\n")),
                                    cause.getCause(),
                                    buildSystem));
                }
                // The loop keeps walking after a match, so when initialization exceptions are
                // nested, the deepest one decides the message.
                cause = cause.getCause();
            }
        } finally {
            // Restored in finally so that the swap never outlives this call, even when loading or
            // invoking throws.
            Thread.currentThread().setContextClassLoader(prev);
        }
        if (exception == null) {
            CommonsFacts.DETECTED_MOCKITO_INITIALIZATION.set(factContext, true);
        } else {
            CommonsFacts.DETECTED_MOCKITO_INITIALIZATION.setError(factContext, exception);
        }
    }
}
