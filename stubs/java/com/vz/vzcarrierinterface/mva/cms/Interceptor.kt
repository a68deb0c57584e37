// Stand-in for the carrier interface library's CMS interceptor, which no registry serves:
// it passes each request on unchanged.
package com.vz.vzcarrierinterface.mva.cms

import okhttp3.Response

class Interceptor : okhttp3.Interceptor {
    override fun intercept(chain: okhttp3.Interceptor.Chain): Response = chain.proceed(chain.request())
}
