/*
 * Stand-in for the vivo push SDK (com.vivo.push), which is not served here. It holds only the members
 * VivoPush calls: the client turns on and hands out a registration id that it makes once and keeps
 * (in its own preferences, as the SDK keeps it on the device). Nothing is ever pushed.
 */
package com.vivo.push

import android.content.Context
import java.util.UUID

/** Result of turning push on or off; state 0 means success. */
fun interface IPushActionListener {
    fun onStateChanged(state: Int)
}

class PushClient private constructor(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("vivo_push", Context.MODE_PRIVATE)

    fun turnOnPush(listener: IPushActionListener) {
        if (prefs.getString("regId", null) == null) prefs.edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).apply()
        prefs.edit().putBoolean("on", true).apply()
        listener.onStateChanged(0)
    }

    fun turnOffPush(listener: IPushActionListener) {
        prefs.edit().putBoolean("on", false).apply()
        listener.onStateChanged(0)
    }

    /** The registration id while push is on; null before it is turned on or after it is turned off. */
    fun getRegId(): String? = if (prefs.getBoolean("on", false)) prefs.getString("regId", null) else null

    companion object {
        @JvmStatic fun getInstance(ctx: Context) = PushClient(ctx.applicationContext)
    }
}
