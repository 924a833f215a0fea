// Stand-in for the app's Dart side (no Flutter here): launches MainActivity under Robolectric and
// sends the method calls of a calls file on its channel, as the Flutter screens do, printing each
// reply. Run it with: mvn test -Dtest=DartSide -Dcalls=FILE -Dout=DIR
// A line of the calls file: the method name, then its JSON argument, inline or as the path of a
// .json file beside the calls file; requestMediaPermission takes `grant` or `deny`, the answer
// given at the system's dialog. Blank lines and lines starting with # are passed over.
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import bridge.ChannelRegistrar
import com.ralmezo.ledsuite.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class DartSide {

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("give the calls file with -Dcalls="))
        val out = File(System.getProperty("out") ?: "target/dart-out").apply { mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        var answered = shadowOf(activity).lastRequestedPermission
        calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { n, line ->
            val method = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val argument = if (rest.endsWith(".json")) File(calls.parentFile, rest).readText() else rest.ifEmpty { null }
            messenger.send(ChannelRegistrar.CHANNEL, MethodCall(method, argument), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method: " + describe("${n + 1}-$method", result, out))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method: error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method: not implemented")
            })
            // The system's dialog: a request made by this call gets the person's answer.
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let {
                answered = it
                answerPermissionRequest(activity, it, if (rest == "grant") it.requestedPermissions.toList() else listOf())
            }
        }
    }

    companion object {
        /** Answers a permission request as Android does: the result comes back through dispatchActivityResult. */
        fun answerPermissionRequest(activity: MainActivity, request: ShadowActivity.PermissionsRequest, granted: List<String>) {
            shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
            val answer = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", request.requestedPermissions.map {
                    if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        }
    }

    private fun describe(name: String, result: Any?, out: File): String = when (result) {
        is ByteArray -> File(out, "$name.png").apply { writeBytes(result) }.path
        is Map<*, *> -> {
            val images = result["images"] as List<*>
            val files = images.mapIndexed { i, png -> File(out, "$name-${i + 1}.png").apply { writeBytes(png as ByteArray) }.path }
            "${images.size} pages, lastWH ${result["lastWH"]}, md5 ${result["md5"]}, ${files.joinToString(" ")}"
        }
        else -> result.toString()
    }
}
