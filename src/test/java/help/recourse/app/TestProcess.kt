package help.recourse.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import help.recourse.stub.AndroidKeyStoreStandIn
import help.recourse.stub.GoogleSignInStandIn
import java.io.File
import org.robolectric.RuntimeEnvironment

/**
 * What Android does when it starts the app's process, for tests. Robolectric gives each test a
 * fresh Application but neither runs the manifest's start-up initializer (WorkManager) nor
 * registers the device's services (Google sign-in and key store stand-ins) nor
 * resets the app's process-wide objects, so the upload queue is pointed at the new Application
 * as a restarted process would be.
 */
object TestProcess {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        GoogleSignInStandIn.install(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val uploader = IncidentUploader::class.java
        if (uploader.getDeclaredField("started").apply { isAccessible = true }.getBoolean(null)) {
            fun set(name: String, value: Any?) =
                uploader.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
            set("appContext", app)
            set("prefs", Prefs(app))
            set("outboxDir", File(app.filesDir, "outbox").apply { mkdirs() })
            set("currentId", null)
        }
        return app
    }
}
