/*
 * Runs tests exactly like RobolectricTestRunner, except for the class loader configuration built
 * for each test method.
 */
package com.miraro.chatbot;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the replacement backend's classes loaded outside the Android sandbox so that
 * one backend serves every test class.
 */
public class BackendRunner extends RobolectricTestRunner {
    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration and adds only supportbackend to the packages the
        // instrumenting loader leaves to its parent. Static state in those classes therefore
        // outlives each test's sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("supportbackend").build();
    }
}
