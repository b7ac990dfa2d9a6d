// Stand-in for the Pangle mediation adapter: keeps the GDPR consent the app gives it.
package com.google.ads.mediation.pangle

object PangleMediationAdapter {
    var gdprConsent: Int? = null
        private set

    @JvmStatic
    fun setGDPRConsent(gdpr: Int) {
        gdprConsent = gdpr
    }
}
