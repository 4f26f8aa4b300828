// Stand-in for Play Services' SMS Retriever (play-services-auth-api-phone), whose client only hands
// the request to the Play Services app, which is on no machine here. The start succeeds where the
// device has Play Services; the SMS_RETRIEVED broadcast comes from whoever plays Play Services.
package com.google.android.gms.auth.api.phone

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient(context)
}

class SmsRetrieverClient(private val context: Context) {
    /**
     * Completes at once, succeeding whenever com.google.android.gms is installed; the real client
     * asks Play Services to start listening.
     */
    fun startSmsRetriever(): Task<Void> = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        Tasks.forResult(null)
    } catch (e: PackageManager.NameNotFoundException) {
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services is missing")))
    }
}
