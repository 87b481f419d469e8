/*
 * The app's start on this machine. Android's part is played by Robolectric: it boots the app from
 * its manifest, installs the manifest's content providers (WorkManager's start-up), the device
 * stand-ins (key store, Google sign-in, a camera, telephony, network), opens the launcher activity
 * as the system would and follows the activities the app starts. Each screen is written as a
 * picture to target/screens/<process id>/ and its texts are printed. Then it reads commands from
 * stdin, the user's hands and the system's screens (see `help`). Run: bash start/app.sh (README).
 */
package help.recourse.start

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.location.LocationManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import help.recourse.app.HotkeyService
import help.recourse.stub.AndroidKeyStoreStandIn
import help.recourse.stub.CameraAndCodecsStandIn
import help.recourse.stub.GoogleSignInStandIn
import help.recourse.stub.SmsServiceStandIn
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = [CameraAndCodecsStandIn.Encoder::class,
    CameraAndCodecsStandIn.CaptureSession::class, CameraAndCodecsStandIn.Extractor::class])
class AppStart {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var service: IAccessibilityServiceClient? = null
    private var keySequence = 0
    private var pending: Pair<Activity, Intent>? = null
    private var shots = 0
    private var notified = 0
    private var lastToast: CharSequence? = null
    private var powerOn = true

    private val top get() = stack.last().get()

    @Test
    fun run() {
        installDevice()
        idle(10_000) // a device's uptime is never near zero
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isEmpty()) continue
            runCatching { command(line) }.onFailure { println("! ${it.javaClass.simpleName}: ${it.message}") }
            settle()
            show()
        }
    }

    /** The parts a device gives an app before it starts. */
    private fun installDevice() {
        AndroidKeyStoreStandIn.install()
        GoogleSignInStandIn.install(app)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        SmsServiceStandIn.install()
        CameraAndCodecsStandIn.install()
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(app.getSystemService(android.hardware.camera2.CameraManager::class.java)).addCamera("0", camera)
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>).create(it)
        }
    }

    private fun command(line: String) {
        // command, then a target ("quoted" when it has spaces), then the rest
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val arg = if (rest.startsWith('"')) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
        val more = (if (rest.startsWith('"')) rest.drop(1).substringAfter('"', "") else rest.substringAfter(' ', "")).trim()
        when (command) {
            "tap" -> (find(arg) ?: error("no view $arg")).performClick()
            "hold" -> (find(arg) ?: error("no view $arg")).performLongClick()
            "type" -> (find(arg) as EditText).setText(more)
            "press" -> key(arg, more.toLongOrNull() ?: 100)
            "power" -> { powerOn = !powerOn; app.sendBroadcast(Intent(if (powerOn) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF)) }
            "a11y" -> enableService()
            "grant", "deny" -> answerPermissions(command == "grant")
            "scan" -> answer(Intent().putExtra("SCAN_RESULT", rest))
            "gps" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = arg.toDouble(); longitude = more.toDouble(); accuracy = 10f; time = System.currentTimeMillis()
                })
            "notification" -> notifications().last().contentIntent.send()
            "open" -> app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "back" -> if (pending != null) answer(null, Activity.RESULT_CANCELED) else top.onBackPressed()
            "wait" -> repeat((arg.toDoubleOrNull() ?: 1.0).times(10).toInt()) { Thread.sleep(100); idle(100) }
            "screen" -> Unit
            else -> println("commands: tap <id|text>, hold <id|text> (long press), type <id|hint> <text>, press <KEY>[+KEY] [ms] (e.g. press " +
                "VOLUME_UP 1000), power, a11y (switch the service on), grant, deny, scan <text>, open <url>, " +
                "gps <lat> <lon>, notification (tap the newest), back, wait <s>, screen, quit")
        }
    }

    /** A hardware key through the accessibility service, as the system delivers it. */
    private fun key(names: String, holdMs: Long) {
        val client = service ?: error("the accessibility service is off (a11y)")
        val codes = names.split("+").map { KeyEvent.keyCodeFromString("KEYCODE_$it") }
        codes.forEach { client.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it), ++keySequence) }
        idle(holdMs)
        codes.forEach { client.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it), ++keySequence) }
    }

    /** The user switches the service on in the system's accessibility settings. */
    private fun enableService() {
        if (service != null) return
        val name = "${app.packageName}/${HotkeyService::class.java.name}"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, name)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // Android binds it and hands the client a connection; key events come through the client.
        val bound = Robolectric.buildService(HotkeyService::class.java).create().get()
            .onBind(Intent(AccessibilityService.SERVICE_INTERFACE))
        service = IAccessibilityServiceClient.Stub.asInterface(bound).also {
            it.init(object : IAccessibilityServiceConnection.Default() {}, 1, null)
        }
    }

    /** The user's answer in the system's permission dialog. */
    private fun answerPermissions(granted: Boolean) {
        if (pending?.second?.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, granted)
            return answer(null, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        }
        val names = pending?.second?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
            ?: error("no permission request")
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val state = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        answer(Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { state }))
    }

    private fun answer(data: Intent?, code: Int = Activity.RESULT_OK) {
        val (activity, request) = pending ?: error("nothing is waiting for an answer")
        pending = null
        shadowOf(activity).receiveResult(request, code, data)
    }

    private fun launch(intent: Intent) {
        stack.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.lastOrNull()?.stop()
        stack += Robolectric.buildActivity(type, intent).setup()
        // The system's compositor gives each shown TextureView its surface.
        views(top.window.decorView).filterIsInstance<TextureView>().filter { !it.isAvailable }.forEach {
            it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height)
        }
    }

    /** Runs what is due on the main thread and plays the system's part for started activities. */
    private fun settle() {
        repeat(5) { idle(0); Thread.sleep(40) }
        while (true) {
            stack.firstOrNull { it.get().isFinishing }?.let { done ->
                val wasTop = done === stack.last()
                done.pause().stop().destroy()
                stack.remove(done)
                if (wasTop) stack.lastOrNull()?.restart()?.resume()
                continue
            }
            val started = shadowOf(app).nextStartedActivity ?: break
            val forResult = stack.map { it.get() }.firstNotNullOfOrNull { a ->
                shadowOf(a).peekNextStartedActivityForResult()?.takeIf { it.intent.filterEquals(started) }
                    ?.let { shadowOf(a).nextStartedActivityForResult; if (it.requestCode >= 0) a to it.intent else null }
            }
            val target = started.component ?: app.packageManager.resolveActivity(started, 0)
                ?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
            when {
                target != null && target.className.startsWith(app.packageName) && forResult == null ->
                    launch(Intent(started).setComponent(target))
                forResult != null -> { pending = forResult; println("… waiting for an answer: ${describe(started)} (grant / deny / scan <text>)") }
                else -> println("→ system: ${describe(started)}")
            }
            idle(0)
        }
        if (stack.isEmpty()) { println("(the app closed)"); exitProcess(0) }
    }

    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.dataString,
        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString(),
        intent.getStringExtra(Intent.EXTRA_TEXT), (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let(::describe),
        intent.component?.className).joinToString(" ")

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun windows(): List<View> =
        listOfNotNull(top.window.decorView, ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView)

    private fun find(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return windows().reversed().firstNotNullOfOrNull { root ->
            views(root).firstOrNull { v ->
                v.isShown && if (id != 0) v.id == id else (v as? TextView)?.let { it.text?.toString() == name || it.hint?.toString() == name } == true
            }
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Prints the new notifications, the screen's texts (and any QR code it shows) and writes its picture. */
    private fun show() {
        notifications().drop(notified).forEach {
            println("(notification) ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        notified = notifications().size
        println("== ${top.javaClass.simpleName}")
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("(toast) $it") }
        for (root in windows()) {
            val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            val file = File("target/screens/${ProcessHandle.current().pid()}/${"%03d".format(++shots)}-${top.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            for (v in views(root).filter { it.isShown }) {
                val id = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
                val text = (v as? TextView)?.let { it.text?.toString()?.ifBlank { it.hint?.toString()?.let { h -> "($h)" } } }
                val qr = ((v as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.let(::readQr)
                if (!text.isNullOrBlank() || qr != null) println("  ${id?.let { "[$it] " }.orEmpty()}${text ?: "QR: $qr"}")
                (v as? VideoView)?.let { shadowOf(it).videoPath }?.let { println("  ${id?.let { "[$it] " }.orEmpty()}video: ${playing(it)}") }
            }
            println("  (picture: ${file.path})")
        }
    }

    /** What the device's player shows of a video file: how long it runs, its pictures and sound frames. */
    private fun playing(path: String): String {
        val video = MediaExtractor().apply { setDataSource(path) }
        (0 until video.trackCount).forEach(video::selectTrack)
        val frames = mutableMapOf<String, Int>()
        var endUs = 0L
        while (video.sampleTrackIndex >= 0) {
            frames.merge(video.getTrackFormat(video.sampleTrackIndex).getString(MediaFormat.KEY_MIME)!!, 1, Int::plus)
            endUs = maxOf(endUs, video.sampleTime)
            video.advance()
        }
        video.release()
        return "$path, %.1f s, frames: $frames".format(endUs / 1e6)
    }

    /** What a second phone's camera would read from a QR code on this screen. */
    private fun readQr(bitmap: Bitmap): String? = runCatching {
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }.getOrNull()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
