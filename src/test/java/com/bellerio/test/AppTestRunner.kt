package com.bellerio.test

import backend.TestServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric with the stand-in backend: starts it (once per JVM) before any app code runs, and
 * keeps the package `backend` shared by all sandboxes, so tests read the same server state.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        TestServer.backend
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()

    /** Runs UiProbe.beforeTest() in the test's sandbox, on its main thread, once it is set up. */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        super.beforeTest(sandbox, method, bootstrappedMethod)
        probe(bootstrappedMethod, "beforeTest")
    }

    /** Runs UiProbe.afterTest() in the test's sandbox, on its main thread, before it is torn down. */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        runCatching { probe(bootstrappedMethod, "afterTest") }
        super.afterTest(method, bootstrappedMethod)
    }

    private fun probe(bootstrappedMethod: Method, name: String) {
        val probe = bootstrappedMethod.declaringClass.classLoader.loadClass("com.bellerio.test.UiProbe")
        probe.getMethod(name).invoke(probe.getField("INSTANCE").get(null))
    }
}
