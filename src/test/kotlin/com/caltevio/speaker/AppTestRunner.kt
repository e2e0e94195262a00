/*
 * Robolectric runner that starts the app as Android does: the manifest's content providers
 * (androidx.startup's InitializationProvider, which sets up WorkManager) are installed before
 * App.onCreate. Each test gets a fresh start: the process-wide instances (the libraries', the core
 * and the database) are cleared, as a new process would have them.
 */
package com.caltevio.speaker

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val loader = sandbox.robolectricClassLoader
        for ((cls, fields) in listOf(
            "androidx.work.impl.WorkManagerImpl" to listOf("sDelegatedInstance", "sDefaultInstance"),
            "androidx.startup.AppInitializer" to listOf("sInstance"),
            "com.caltevio.speaker.service.SpeakerCore" to listOf("inst"),
            "com.caltevio.speaker.data.AppDb" to listOf("inst"),
        )) {
            val c = loader.loadClass(cls)
            fields.forEach { c.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
