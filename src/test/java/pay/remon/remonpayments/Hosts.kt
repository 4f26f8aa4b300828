/*
 * Helpers that play the device, Play Services and Dart around MainActivity under Robolectric. The
 * device helpers fake signed packages and send SMS_RETRIEVED as Play Services would. Dart hooks
 * the messenger of the activity's engine, records what the activity invokes on CHANNEL and calls
 * the handler registered there, so it must be made after launch has run onCreate.
 */
package pay.remon.remonpayments

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the hosts do around MainActivity: the device and Play Services on one side, Dart on the other.

const val NOT_IMPLEMENTED = "notImplemented"
const val CHANNEL = "remon.sms_retriever"

val app get() = RuntimeEnvironment.getApplication()

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Runs everything queued on the paused main looper, so broadcasts and posted work are handled
 * before a test looks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun installPackage(name: String, vararg signatures: Signature) = shadowOf(app.packageManager).installPackage(
    PackageInfo().apply {
        packageName = name
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
    })

fun smsReceivers() = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

/** Sends SMS_RETRIEVED as Play Services does, with the permission it holds. */
fun retrieved(status: Status?, message: String? = null) {
    shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
    app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        .apply { status?.let { putExtra(SmsRetriever.EXTRA_STATUS, it) } })
    idle()
}

class Dart(activity: MainActivity, hear: (String, Any?) -> Unit = { _, _ -> }) {
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val heard = mutableListOf<Pair<String, Any?>>()

    init {
        // Replaces toDart, so only the newest Dart made on an activity hears its calls.
        messenger.toDart = { channel, call ->
            if (channel == CHANNEL) heard += call.method to call.arguments
            hear(call.method, call.arguments)
        }
    }

    val listening get() = CHANNEL in messenger.handlers

    fun call(method: String): Any? {
        var answer: Any? = null
        messenger.handlers.getValue(CHANNEL).onMethodCall(MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        // The answer stays null if the handler never completes the Result during the call; an
        // error reply yields only its code.
        return answer
    }
}
