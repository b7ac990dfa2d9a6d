// Stand-in for the MBridge (Mintegral) SDK: keeps the consent the app gives it.
package com.mbridge.msdk.out

import android.content.Context

class MBridgeSDK {
    var consentStatus: Int? = null
        private set

    fun setConsentStatus(context: Context, status: Int) {
        consentStatus = status
    }
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}
