package help.recourse.app

import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun boots() {
        val app = TestProcess.start()
        IncidentUploader.kick(app)
        println("WM1 " + WorkManager.getInstance(app))
    }
    @Test
    fun boots2() {
        val app = TestProcess.start()
        IncidentUploader.kick(app)
        println("WM2 " + WorkManager.getInstance(app))
    }
}
