// Stand-in for the Vungle SDK: keeps the consent the app gives it.
package com.vungle.warren

object Vungle {
    enum class Consent { OPTED_IN, OPTED_OUT }

    var consentStatus: Consent? = null
        private set

    @JvmStatic
    fun updateConsentStatus(status: Consent, consentMessageVersion: String) {
        consentStatus = status
    }
}
