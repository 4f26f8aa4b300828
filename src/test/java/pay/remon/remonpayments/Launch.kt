/*
 * Runs MainActivity end to end by hand, printing each exchange with Dart: Play Services and the
 * app, signed with the cert property, are installed first, then the hash and start are called, one
 * successful SMS arrives and the activity is destroyed.
 */
package pay.remon.remonpayments

import android.content.pm.Signature
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric launches MainActivity while this plays the device (Play Services installed,
 * the app signed with -Dcert) and the Dart side. Not a test: mvn -q test -Dtest=Launch -Dsms='...'
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        installPackage("com.google.android.gms")
        installPackage(app.packageName, Signature(System.getProperty("cert", "3082010a0282010100c0ffee")))
        val activity = launch()
        val dart = Dart(activity.get()) { method, arguments -> println("Dart <- $method: $arguments") }
        println("Dart -> getAppHash: ${dart.call("getAppHash")}")
        println("Dart -> startRetriever: ${dart.call("startRetriever")}")
        // Lets the start's queued work finish before the SMS is sent.
        idle()
        retrieved(Status(CommonStatusCodes.SUCCESS), System.getProperty("sms", "<#> Your code is 123456"))
        activity.destroy()
    }
}
