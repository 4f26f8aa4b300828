/*
 * Robolectric checks of how MainActivity answers Dart on the sms_retriever channel and what it
 * sends back, with the Hosts helpers playing the device, Play Services and Dart. Tests launch the
 * activity, call methods through Dart.call and compare what landed in Dart.heard. The SMS
 * receiver's lifetime is read app-wide through smsReceivers, so each check expects it gone once an
 * outcome, a stop or a destroy has happened.
 */
package pay.remon.remonpayments

import android.content.Context
import android.content.pm.Signature
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Installs Play Services before startRetriever so the start succeeds, then idles so its queued
     * work runs; pass an activity to keep its controller for destroy.
     */
    private fun started(activity: MainActivity = launch().get()): Dart {
        installPackage("com.google.android.gms")
        val dart = Dart(activity)
        assertEquals(true, dart.call("startRetriever"))
        idle()
        return dart
    }

    @Test
    fun startsWithLaunchThemeAndAnswersDart() {
        val activity = launch().get()
        assertEquals(R.style.LaunchTheme, activity.themeResId)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        assertEquals(true, Dart(activity).call("stopRetriever"))
    }

    @Test
    fun appHashOfTheSignatureOrEmpty() {
        assertEquals("", Dart(launch().get()).call("getAppHash"))
        // printf 'pay.remon.remonpayments 3082010a0282010100c0ffee' | sha256sum, 9 bytes, base64, 11 characters
        installPackage(app.packageName, Signature("3082010a0282010100c0ffee"))
        assertEquals("08UnwfoTNNS", Dart(launch().get()).call("getAppHash"))
    }

    @Test
    fun startRegistersAnExportedGuardedReceiver() {
        started()
        val receiver = smsReceivers().single()
        assertEquals(SmsRetriever.SEND_PERMISSION, receiver.broadcastPermission)
        // Masking keeps only the exported bit, so other flags on the registration don't fail the
        // check.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)
    }

    @Test
    fun startWithoutPlayServicesSendsTheFailureToDart() {
        val dart = Dart(launch().get())
        assertEquals(true, dart.call("startRetriever"))
        idle()
        // startRetriever still answers true; the failure arrives afterwards as onSmsError carrying
        // the stub's ApiException message, and no receiver is left.
        assertEquals("onSmsError", dart.heard.single().first)
        assertTrue((dart.heard.single().second as String).contains("Google Play services is missing"))
        assertTrue(smsReceivers().isEmpty())
    }

    @Test
    fun eachStatusReachesDartOnceAndReleasesTheReceiver() {
        // Each status code maps to one Dart method: the message for SUCCESS, null for TIMEOUT, and
        // for DEVELOPER_ERROR an error text ending in its code 10.
        val outcomes = listOf(
            CommonStatusCodes.SUCCESS to ("onSmsReceived" to "<#> Your code is 123456\nFA+9qCX9VSu"),
            CommonStatusCodes.TIMEOUT to ("onSmsTimeout" to null),
            CommonStatusCodes.DEVELOPER_ERROR to ("onSmsError" to "SMS 상태 오류: 10"))
        for ((code, heard) in outcomes) {
            val dart = started()
            retrieved(Status(code), "<#> Your code is 123456\nFA+9qCX9VSu")
            assertEquals(listOf(heard), dart.heard)
            assertTrue(smsReceivers().isEmpty())
        }
    }

    @Test
    fun broadcastWithoutStatusIsIgnored() {
        val dart = started()
        retrieved(null, "ignored")
        assertTrue(dart.heard.isEmpty())
        // A broadcast without a status leaves the receiver registered, still waiting for a real
        // outcome.
        assertEquals(1, smsReceivers().size)
    }

    @Test
    fun stopReleasesTheReceiver() {
        val dart = started()
        assertEquals(true, dart.call("stopRetriever"))
        assertTrue(smsReceivers().isEmpty())
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, Dart(launch().get()).call("readSms"))
    }

    @Test
    fun destroyReleasesTheReceiverAndClearsTheHandler() {
        val controller = launch()
        val dart = started(controller.get())
        controller.destroy()
        assertTrue(smsReceivers().isEmpty())
        // Destroy both unregisters the receiver and removes the channel handler, so Dart.listening
        // turns false.
        assertFalse(dart.listening)
    }

    @Test
    fun biometricFactories() {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The factory wraps the very cipher it is given, uninitialised here, so assertSame holds.
        assertSame(cipher, BiometricPromptFactory.newCryptoObject(cipher).cipher)
        val prompt = BiometricPromptFactory.newBiometricPromptBuilder(app).setTitle("Pay")
            .setNegativeButton("Cancel", app.mainExecutor) { _, _ -> }.build()
        assertNotNull(prompt)
        BiometricPromptFactory.noOp()
    }
}
