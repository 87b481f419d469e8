/*
 * The app's start on this machine. Android's part is played by Robolectric: it boots the app from
 * its manifest, installs the manifest's content providers (WorkManager's start-up), the device
 * stand-ins (key store, Google sign-in, a camera, telephony, network, a voice, audio), opens the
 * launcher activity as the system would and follows the activities the app starts, with their
 * launch modes. Each screen is written as a picture to target/screens/<process id>/ and its texts
 * are printed, with what the device puts out (speech, sound, SMS, vibration, volume, notifications)
 * as it happens. Then it reads commands from stdin, the user's hands and the system's screens (see
 * `help`); the device's clock is the real one and runs on between them. Run: bash start/app.sh
 * (README).
 */
package help.recourse.start

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.slider.Slider
import com.google.zxing.BinaryBitmap
import com.google.zxing.client.android.Intents
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.judemanutd.autostarter.AutoStartPermissionHelper
import help.recourse.app.HotkeyService
import help.recourse.stub.AndroidKeyStoreStandIn
import help.recourse.stub.CameraAndCodecsStandIn
import help.recourse.stub.GoogleSignInStandIn
import help.recourse.stub.SmsServiceStandIn
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowKeyEvent
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = [CameraAndCodecsStandIn.Encoder::class, CameraAndCodecsStandIn.CaptureSession::class,
    CameraAndCodecsStandIn.Extractor::class, AppStart.SystemAudio::class, AppStart.SentSms::class, AppStart.KeyNames::class,
    AppStart.PostedNotifications::class])
class AppStart {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var service: IAccessibilityServiceClient? = null
    private var keySequence = 0
    /** Key events the service did not handle, by sequence number: the system acts on them. */
    private val unhandled = mutableSetOf<Int>()
    /** A system screen over the app: its intent, the screen it covers, and whether that one waits for its answer. */
    private class Pending(val intent: Intent, val covered: ActivityController<out Activity>?, val forResult: Boolean)
    private var pending: Pending? = null
    private var shots = 0
    private var notified = 0
    /** The device's uptime less the real clock's milliseconds: the device's clock is the real one. */
    private var clockOffset = 0L
    private var lastToast: CharSequence? = null
    private var powerOn = true
    private var landscape = false
    private var vibrating = false
    private var volume = -1
    private var voice: TextToSpeech? = null
    private var spoken = 0
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val played = mutableSetOf<ShadowMediaPlayer>()

    private val top get() = stack.last().get()

    @Test
    fun run() {
        installDevice()
        idle(10_000) // a device's uptime is never near zero
        clockOffset = SystemClock.uptimeMillis() - realMillis()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        show()
        // The device runs on while the user reads and types: its clock keeps up with the real one.
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "Commands") { System.`in`.bufferedReader().forEachLine(lines::put); lines.put("quit") }
        while (true) {
            print("> ")
            var line: String? = null
            while (line == null) {
                line = lines.poll(100, TimeUnit.MILLISECONDS)
                catchUp()
                deviceOutputs()
            }
            line = line.trim()
            if (line == "quit") break
            if (line.isEmpty()) continue
            // Commands on one line ("; " between them) follow each other at once, e.g. a double press.
            runCatching { line.split("; ").forEachIndexed { i, it -> if (i > 0) follow(); command(it.trim()) } }
                .onFailure { println("! ${it.javaClass.simpleName}: ${it.message}") }
            settle()
            show()
        }
    }

    /** The parts a device gives an app before it starts. */
    private fun installDevice() {
        // A maker's phone (-Drecourse.maker=xiaomi) has that maker's auto-start screen.
        System.getProperty("recourse.maker")?.let { maker ->
            ShadowBuild.setManufacturer(maker)
            ReflectionHelpers.getField<Map<String, List<Pair<String, String>>>>(AutoStartPermissionHelper.getInstance(), "screens")[maker.lowercase()]
                ?.first()?.let { (pkg, cls) -> shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName(pkg, cls)) }
        }
        // An app installed from a file (-Drecourse.sideloaded=true) has Android's restricted settings on.
        if (System.getProperty("recourse.sideloaded") == "true") restrictSettings(true)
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
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // The device's voice has the common languages; sound files play.
        listOf("en", "fr", "de", "es", "pt", "ru", "uk").forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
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
            "tap" -> tap(find(arg) ?: error("no view $arg"))
            "hold" -> (find(arg) ?: error("no view $arg")).performLongClick()
            "type" -> (find(arg) as EditText).setText(more)
            "slide" -> drag(find(arg) as Slider, more.toFloat())
            "press" -> key(arg, more.toLongOrNull() ?: 100)
            "power" -> { powerOn = !powerOn; app.sendBroadcast(Intent(if (powerOn) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF)) }
            "turn" -> turn()
            "a11y" -> enableService()
            "grant", "deny" -> answerSystem(command == "grant")
            "adb-grant" -> shadowOf(app).grantPermissions(if ('.' in arg) arg else "android.permission.$arg")
            "scan" -> answer(Intent().putExtra("SCAN_RESULT", rest))
            "gps" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = arg.toDouble(); longitude = more.toDouble(); accuracy = 10f; time = System.currentTimeMillis()
                })
            "notification" -> synchronized(posted) { posted.last { it in notifications() } }.contentIntent.send()
            "open" -> app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "back" -> if (pending != null) answer(null, Activity.RESULT_CANCELED) else top.onBackPressed()
            "wait" -> runUntil(SystemClock.uptimeMillis() + ((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
            "screen" -> Unit
            else -> println("commands: tap <id|text>, hold <id|text> (long press), type <id|hint> <text>, slide <id> <value>, " +
                "press <KEY|code>[+KEY] [ms] (e.g. press VOLUME_UP 1000, press 736 1500, press Ctrl+F5: a held modifier), power, turn, a11y (switch the service on), grant, deny " +
                "(the open system screen), adb-grant <PERMISSION>, scan <text>, open <url>, gps <lat> <lon>, " +
                "notification (tap the newest), back, wait <s>, screen, quit; commands on one line, \"; \" between them, follow at once")
        }
    }

    /** A finger's tap: on a list's row it picks that item; on a dropdown field it opens the list. */
    private fun tap(view: View) {
        val row = generateSequence(view) { it.parent as? View }.zipWithNext().firstOrNull { it.second is AdapterView<*> }
        if (row != null) {
            val list = row.second as AdapterView<*>
            val position = list.getPositionForView(row.first)
            list.performItemClick(row.first, position, list.getItemIdAtPosition(position))
        } else if (view is AutoCompleteTextView) {
            touch(view, view.width / 2f, view.width / 2f)
        } else view.performClick()
    }

    /** A finger that goes down at [fromX], moves to [toX] and lifts, across the view's middle. */
    private fun touch(view: View, fromX: Float, toX: Float) {
        val down = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, view.height / 2f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            idle(20)
        }
    }

    /** Drags the slider's thumb to [value]. */
    private fun drag(slider: Slider, value: Float) {
        fun x(v: Float) = slider.trackSidePadding + (v - slider.valueFrom) / (slider.valueTo - slider.valueFrom) * slider.trackWidth
        touch(slider, x(slider.value), x(value))
    }

    /** The device turns: the configuration change reaches the screen on top. */
    private fun turn() {
        landscape = !landscape
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        stack.last().configurationChange()
        giveSurfaces()
        println("(the device is now in ${if (landscape) "landscape" else "portrait"})")
    }

    /**
     * A hardware key through the accessibility service, as the system delivers it: held keys
     * repeat (the last one pressed) after the key-repeat timeout, and a volume key the service
     * leaves unhandled changes the volume.
     */
    private fun key(names: String, holdMs: Long) {
        if (service == null) error("the accessibility service is off (a11y)")
        // A modifier word (Ctrl, Alt, Shift, Meta) is held from before: the keys carry its meta state.
        val (words, keys) = names.split("+").partition { it in MODIFIERS }
        val meta = words.fold(0) { m, it -> m or MODIFIERS.getValue(it) }
        val codes = keys.map { it.toIntOrNull() ?: KeyEvent.keyCodeFromString("KEYCODE_$it") }
        val downAt = SystemClock.uptimeMillis()
        codes.forEach { send(KeyEvent(downAt, downAt, KeyEvent.ACTION_DOWN, it, 0, meta)) }
        var held = 0L
        var repeats = 0
        var nextRepeat = ViewConfiguration.getKeyRepeatTimeout().toLong()
        while (held < holdMs) {
            held = minOf(nextRepeat, holdMs)
            runUntil(downAt + held)
            deviceOutputs()
            if (held == nextRepeat && held < holdMs) {
                send(KeyEvent(downAt, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, codes.last(), ++repeats, meta))
                nextRepeat += ViewConfiguration.getKeyRepeatDelay()
            }
        }
        codes.forEach { send(KeyEvent(downAt, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, it, 0, meta)) }
    }

    private fun send(event: KeyEvent) {
        val sequence = ++keySequence
        service!!.onKeyEvent(event, sequence)
        idle(0)
        deviceOutputs()
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            else -> return
        }
        if (unhandled.remove(sequence) && event.action == KeyEvent.ACTION_DOWN) {
            app.getSystemService(AudioManager::class.java).adjustSuggestedStreamVolume(direction, AudioManager.USE_DEFAULT_STREAM_TYPE, 0)
        }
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
            it.init(object : IAccessibilityServiceConnection.Default() {
                override fun setOnKeyEventResult(handled: Boolean, sequence: Int) { if (!handled) unhandled += sequence }
            }, 1, null)
        }
    }

    /** The user's answer on the open system screen: a permission dialog or a settings screen. */
    private fun answerSystem(granted: Boolean) {
        val request = pending?.intent ?: error("no system screen is open")
        val code = if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED
        when (request.action) {
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS ->
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, granted)
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)
            Settings.ACTION_ACCESSIBILITY_SETTINGS -> if (granted) enableService()
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS -> if (granted) restrictSettings(false) // "Allow restricted settings"
            PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                val state = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                return answer(Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { state }), Activity.RESULT_OK)
            }
        }
        answer(null, code)
    }

    private fun restrictSettings(on: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        "android:access_restricted_settings", Process.myUid(), app.packageName, if (on) AppOpsManager.MODE_ERRORED else AppOpsManager.MODE_ALLOWED)

    /** The system screen closes; the screen that asked gets the answer, then comes back. */
    private fun answer(data: Intent?, code: Int = Activity.RESULT_OK) {
        val p = pending ?: error("nothing is waiting for an answer")
        pending = null
        val covered = p.covered?.takeIf { it in stack } ?: return
        if (p.forResult) shadowOf(covered.get()).receiveResult(p.intent, code, data)
        covered.resume()
    }

    /** Starts an activity of the app as Android does, following its launch mode and the intent's flags. */
    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val singleTop = app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
            intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        val existing = stack.indexOfLast { it.get().javaClass == type }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && existing >= 0) {
            // The screens above it close, and it too unless single-top: then it comes back.
            val covered = existing < stack.lastIndex
            while (stack.size > if (singleTop) existing + 1 else existing) {
                stack.removeAt(stack.lastIndex).apply { get().finish() }.pause().stop().destroy()
            }
            if (singleTop && covered) stack.last().restart().resume()
        }
        if (singleTop && stack.lastOrNull()?.get()?.javaClass == type) {
            stack.last().pause().newIntent(intent).resume()
            return
        }
        stack.lastOrNull()?.pause()
        stack.lastOrNull()?.stop()
        stack += Robolectric.buildActivity(type, intent).setup()
        giveSurfaces()
    }

    /** The system's compositor gives each shown TextureView its surface. */
    private fun giveSurfaces() = views(top.window.decorView).filterIsInstance<TextureView>().filter { !it.isAvailable }.forEach {
        it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height)
    }

    /** Runs what is due on the main thread and plays the system's part for started activities. */
    private fun settle() {
        repeat(5) { idle(0); Thread.sleep(40) }
        follow()
    }

    /** Closes the finished screens and opens the started ones, as the system does. */
    private fun follow() {
        while (true) {
            stack.firstOrNull { it.get().isFinishing }?.let { done ->
                val wasTop = done === stack.last()
                done.pause().stop().destroy()
                stack.remove(done)
                if (wasTop) stack.lastOrNull()?.restart()?.resume()
                continue
            }
            val started = shadowOf(app).nextStartedActivity ?: break
            // Robolectric logs every start twice, in step: as started and with its request code
            // (-1 for a plain start; a notification's gives its own). The app's own screens just
            // open; another app's answers the screen on top, which asked.
            val request = stack.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivityForResult }
            val forResult = request != null && request.requestCode >= 0 && request.intent.filterEquals(started)
            val target = started.component ?: app.packageManager.resolveActivity(started, 0)
                ?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
            if (target != null && target.className.startsWith(app.packageName)) {
                launch(Intent(started).setComponent(target))
            } else {
                pending = Pending(started, stack.lastOrNull()?.pause(), forResult)
                val answers = when {
                    started.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> "grant / deny"
                    started.action == Intents.Scan.ACTION -> "scan <text> / back"
                    target != null -> "back" // another app's screen, such as the maker's auto-start settings
                    else -> "grant / deny / back"
                }
                println("→ system: ${describe(started)} ($answers)")
            }
            idle(0)
        }
        if (stack.isEmpty()) { println("(the app closed)"); exitProcess(0) }
    }

    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.dataString, intent.type,
        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString(),
        intent.getStringExtra(Intent.EXTRA_TEXT), (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let(::describe),
        intent.component?.className).joinToString(" ")

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun realMillis() = System.nanoTime() / 1_000_000

    /** Moves the device's clock on to the real time, running what falls due on the main thread. */
    private fun catchUp() {
        val behind = clockOffset + realMillis() - SystemClock.uptimeMillis()
        if (behind > 0) idle(behind)
    }

    /** Lets the device run in real time until its clock reads [uptime]. */
    private fun runUntil(uptime: Long) {
        while (true) {
            catchUp()
            val left = uptime - SystemClock.uptimeMillis()
            if (left <= 0) return
            Thread.sleep(minOf(left, 100))
        }
    }

    /** The top screen, then its dialogs and popups. */
    private fun windows(): List<View> {
        val tokens = setOf(top.window.attributes.token, top.window.decorView.windowToken)
        return listOf(top.window.decorView) + WindowManagerGlobal.getInstance().windowViews.filter {
            it !== top.window.decorView && it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.token in tokens
        }
    }

    private fun find(name: String): View? {
        val id = listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }.firstOrNull { it != 0 } ?: 0
        return windows().reversed().firstNotNullOfOrNull { root ->
            views(root).firstOrNull { v ->
                v.isShown && if (id != 0) v.id == id else (v as? TextView)?.let { it.text?.toString() == name || it.hint?.toString() == name } == true
            }
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Plays the voice engine (it comes up for each new TextToSpeech) and prints what the device
     * put out since the last look: speech, sounds, SMS, notifications, a vibration, the media volume.
     */
    private fun deviceOutputs() {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== voice }?.let {
            voice = it
            spoken = 0
            shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        voice?.let { shadowOf(it) }?.let { tts ->
            tts.spokenTextList.drop(spoken).forEach { println("(speech, ${tts.currentLanguage?.toLanguageTag()}) $it") }
            spoken = tts.spokenTextList.size
        }
        players.filter { it.state == ShadowMediaPlayer.State.STARTED && played.add(it) }.forEach { player ->
            val source = ReflectionHelpers.getField<String>(player.dataSource, "dataSource")
            val resource = source.removePrefix("android.resource://${app.packageName}/").toIntOrNull()
            println("(sound) ${resource?.let { "${app.resources.getResourceTypeName(it)}/${app.resources.getResourceEntryName(it)}" } ?: source}")
        }
        synchronized(sentSms) { sentSms.forEach { println("(SMS to ${it.first}) ${it.second}") }; sentSms.clear() }
        synchronized(posted) {
            posted.drop(notified).forEach {
                println("(notification) ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            notified = posted.size
        }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        if (vibrator.isVibrating && !vibrating) println("(vibration) ${vibrator.milliseconds} ms")
        vibrating = vibrator.isVibrating
        val now = app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume >= 0 && now != volume) println("(media volume) $now")
        volume = now
    }

    /** Prints what the device put out, the screen's texts (and any QR code it shows) and writes its picture. */
    private fun show() {
        deviceOutputs()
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
                    ?.let { t -> (v as TextView).error?.let { "$t (error: $it)" } ?: t }
                    ?.let { if (v is CompoundButton) "$it (${if (v.isChecked) "on" else "off"})" else it }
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
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }.getOrNull()

    /** The system's audio service: a volume key's suggested stream is the media stream. */
    @Implements(AudioManager::class)
    class SystemAudio : ShadowAudioManager() {
        @Implementation
        protected fun adjustSuggestedStreamVolume(direction: Int, suggestedStreamType: Int, flags: Int) = adjustStreamVolume(
            if (suggestedStreamType == AudioManager.USE_DEFAULT_STREAM_TYPE) AudioManager.STREAM_MUSIC else suggestedStreamType, direction, flags)
    }

    /** The phone's SMS sending, through Robolectric's, with every message kept for printing. */
    @Implements(SmsManager::class)
    class SentSms : ShadowSmsManager() {
        @Implementation
        override fun sendMultipartTextMessage(to: String, sc: String?, parts: ArrayList<String>,
            sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) {
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered)
            synchronized(sentSms) { sentSms += to to parts.joinToString("") }
        }
    }

    /** The phone's notifications, through Robolectric's, kept in the order they are posted or replaced. */
    @Implements(NotificationManager::class)
    class PostedNotifications : ShadowNotificationManager() {
        @Implementation
        override fun notify(tag: String?, id: Int, notification: Notification) {
            super.notify(tag, id, notification)
            synchronized(posted) { posted += notification }
        }
    }

    /** The phone's key names, as Android gives them: "F5" for KEYCODE_F5. */
    @Implements(KeyEvent::class)
    class KeyNames : ShadowKeyEvent() {
        companion object {
            @JvmStatic
            @Implementation
            fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields.firstOrNull {
                it.name.startsWith("KEYCODE_") && it.type == Int::class.javaPrimitiveType && it.getInt(null) == keyCode
            }?.name?.removePrefix("KEYCODE_")
        }
    }

    companion object {
        private val sentSms = mutableListOf<Pair<String, String>>()
        private val posted = mutableListOf<Notification>()
        private val MODIFIERS = mapOf("Ctrl" to (KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON),
            "Alt" to (KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON), "Shift" to (KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON),
            "Meta" to (KeyEvent.META_META_ON or KeyEvent.META_META_LEFT_ON))

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
