/*
 * Bridges the Flutter Dart side to the Google Play Services SMS Retriever over a single
 * MethodChannel. Dart can ask to start or stop listening, or ask for the app hash. Starting first
 * clears any earlier receiver, then asks Play Services to listen, and registers a broadcast
 * receiver only if that request succeeds. The receiver sends exactly one outcome back through the
 * same channel (the message, a timeout or a status error) and then unregisters itself. The
 * smsReceiver and receiverRegistered fields are shared state that register and unregister keep in
 * step, and onDestroy tears down the receiver and the channel handler.
 */
package pay.remon.remonpayments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Arrays

class MainActivity : FlutterActivity() {

    // Flutter <-> Android 네이티브 채널명
    private val channelName = "remon.sms_retriever"

    // Flutter 방향으로 이벤트를 주기 위한 MethodChannel 핸들
    private var methodChannel: MethodChannel? = null

    // SMS 수신용 BroadcastReceiver
    private var smsReceiver: BroadcastReceiver? = null

    // 현재 receiver 등록 상태
    private var receiverRegistered = false

    /**
     * The channel is created here, before any Dart call can arrive. Every later callback reaches
     * Dart through methodChannel?., so those callbacks are silently skipped once onDestroy has
     * nulled the channel.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Dart -> Android 메서드 호출을 받기 위한 채널 생성
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)

        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                // Flutter에서 SMS Retriever 시작 요청
                "startRetriever" -> {
                    // Replying true only confirms that the request was issued. Whether listening
                    // actually started is reported later through onSmsError or through the
                    // receiver's events.
                    startSmsRetriever()
                    result.success(true)
                }

                // Flutter에서 APP HASH 값 요청
                "getAppHash" -> {
                    val appHash = getAppHash()
                    Log.d("SMS_RETRIEVER", "APP_HASH=$appHash")
                    // Dart receives an empty string when no signature yields a hash or when
                    // hashing throws.
                    result.success(appHash)
                }

                // 필요 시 receiver 수동 해제
                "stopRetriever" -> {
                    // Does nothing when no receiver is registered, because unregisterSmsReceiver
                    // returns early in that case.
                    unregisterSmsReceiver()
                    result.success(true)
                }

                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Google Play Services SMS Retriever 시작
     * - 성공 시 SMS 수신 receiver 등록
     */
    private fun startSmsRetriever() {
        // 기존 receiver가 있으면 정리
        unregisterSmsReceiver()

        // The Task result is handled asynchronously, so startSmsRetriever returns before either
        // listener runs.
        val client = SmsRetriever.getClient(this)
        client.startSmsRetriever()
            .addOnSuccessListener {
                Log.d("SMS_RETRIEVER", "startSmsRetriever success")
                // Registration waits for the success callback. On failure no receiver is
                // registered, and Dart receives the exception message or the fallback text
                // instead.
                registerSmsReceiver()
            }
            .addOnFailureListener { e ->
                Log.e("SMS_RETRIEVER", "startSmsRetriever failed", e)
                methodChannel?.invokeMethod(
                    "onSmsError",
                    e.message ?: "SMS Retriever 시작 실패"
                )
            }
    }

    /**
     * SMS_RETRIEVED 브로드캐스트 수신 등록
     * - Android 13+ 에서는 exported flag를 명시해야 함
     */
    private fun registerSmsReceiver() {
        // This guard stops smsReceiver from being overwritten while an earlier instance is still
        // registered. Overwriting it would lose the reference needed to unregister that instance.
        if (receiverRegistered) {
            Log.d("SMS_RETRIEVER", "receiver already registered")
            return
        }

        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) {
                    return
                }

                // 수신된 Intent에서 상태/메시지 추출
                val extras = intent.extras ?: return
                // If the status extra is missing or is not a Status, the method returns without
                // notifying Dart and without unregistering, so the receiver stays registered.
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return

                // Every branch ends by unregistering, so each start delivers at most one outcome
                // to Dart.
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // 정상 수신: 전체 SMS 원문 추출
                        val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                        Log.d("SMS_RETRIEVER", "SMS_RECEIVED length=${message.length}")

                        // Flutter로 전달
                        methodChannel?.invokeMethod("onSmsReceived", message)

                        // 단건 수신 후 해제
                        unregisterSmsReceiver()
                    }

                    CommonStatusCodes.TIMEOUT -> {
                        // 제한 시간 내 SMS 미수신
                        Log.d("SMS_RETRIEVER", "SMS_TIMEOUT")
                        methodChannel?.invokeMethod("onSmsTimeout", null)
                        unregisterSmsReceiver()
                    }

                    else -> {
                        // 그 외 API 오류
                        Log.d("SMS_RETRIEVER", "SMS_STATUS=${status.statusCode}")
                        methodChannel?.invokeMethod(
                            "onSmsError",
                            "SMS 상태 오류: ${status.statusCode}"
                        )
                        unregisterSmsReceiver()
                    }
                }
            }
        }

        // Passing SEND_PERMISSION when registering limits delivery to broadcasters that hold that
        // permission.
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION) // SMS_RETRIEVED 액션만 수신

        try {
            // Android 13 이상: exported 플래그 필수
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_EXPORTED is required here because the broadcast comes from Play
                // Services, which runs outside this app's process.
                registerReceiver(
                    smsReceiver,
                    filter,
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                // Android 12 이하: 기존 레거시 등록 방식
                @Suppress("DEPRECATION")
                registerReceiver(
                    smsReceiver,
                    filter,
                    SmsRetriever.SEND_PERMISSION,
                    null
                )
            }

            // The flag is set only if registration did not throw. On failure it stays false while
            // smsReceiver still holds the unregistered object, which the next start replaces.
            receiverRegistered = true
            Log.d("SMS_RETRIEVER", "receiver registered")
        } catch (e: Exception) {
            Log.e("SMS_RETRIEVER", "receiver register failed", e)
            methodChannel?.invokeMethod(
                "onSmsError",
                e.message ?: "SMS Receiver 등록 실패"
            )
        }
    }

    /**
     * 등록된 SMS 수신 receiver 해제
     */
    private fun unregisterSmsReceiver() {
        // Returning here makes repeated calls, such as from onDestroy after a completed retrieval,
        // do nothing.
        if (!receiverRegistered) return

        try {
            unregisterReceiver(smsReceiver)
            Log.d("SMS_RETRIEVER", "receiver unregistered")
        } catch (e: Exception) {
            Log.e("SMS_RETRIEVER", "receiver unregister failed", e)
        } finally {
            // Both fields are cleared in finally, even when unregisterReceiver throws, so the next
            // start can register a fresh receiver.
            smsReceiver = null
            receiverRegistered = false
        }
    }

    /**
     * 앱 서명 기반 SMS Retriever APP HASH 생성
     * - Android 9(P) 이상과 그 이하 서명 조회 방식 분리
     */
    private fun getAppHash(): String {
        return try {
            val signatures = getAppSignatures(packageName)

            for (signature in signatures) {
                // The first signature that produces a non-empty hash wins. An empty signature
                // array falls through to "".
                val hash = hashPackageAndSignature(packageName, signature.toCharsString())
                if (hash.isNotEmpty()) {
                    return hash
                }
            }

            ""
        } catch (e: Exception) {
            Log.e("SMS_RETRIEVER", "getAppHash error", e)
            ""
        }
    }

    /**
     * PackageManager에서 앱 서명 배열 조회
     */
    @Suppress("DEPRECATION")
    private fun getAppSignatures(packageName: String): Array<Signature> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )

            // A null signingInfo yields no signatures, which makes getAppHash return "".
            val signingInfo = packageInfo.signingInfo ?: return emptyArray()

            // With multiple signers the current APK signers are used; otherwise the certificate
            // history is used, and its order decides which certificate is hashed first.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners ?: emptyArray()
            } else {
                signingInfo.signingCertificateHistory ?: emptyArray()
            }
        } else {
            val packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            packageInfo.signatures ?: emptyArray()
        }
    }

    /**
     * SMS Retriever에서 사용하는 APP HASH 생성 방식
     * sha256("패키지명 서명문자열") -> 앞 9바이트 -> Base64 -> 앞 11자리
     */
    private fun hashPackageAndSignature(packageName: String, certString: String): String {
        return try {
            // The package name and the signature's character string are joined by a single space,
            // for example "pay.remon.remonpayments " followed by the certificate text.
            val toBeHashed = "$packageName $certString"
            val messageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(toBeHashed.toByteArray(StandardCharsets.UTF_8))

            val hashSignature = messageDigest.digest()

            // 9 bytes are 72 bits, which encode to exactly 12 Base64 characters with no padding
            // needed.
            val truncated = Arrays.copyOfRange(hashSignature, 0, 9)
            val base64Hash = android.util.Base64.encodeToString(
                truncated,
                android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
            )

            // Keeping 11 of those 12 characters gives the hash length that SMS Retriever messages
            // carry.
            base64Hash.substring(0, 11)
        } catch (e: Exception) {
            Log.e("SMS_RETRIEVER", "hashPackageAndSignature error", e)
            ""
        }
    }

    /**
     * The receiver and the handler are released before super.onDestroy, so neither Dart calls nor
     * late broadcasts reach this activity once it has been destroyed.
     */
    override fun onDestroy() {
        unregisterSmsReceiver()
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        super.onDestroy()
    }
}
