package kotlin.streams.jdk8

import android.app.NotificationChannel
import android.app.NotificationChannelGroup

// Outlined constructor calls for API-level-dependent notification classes.
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * Requires Android API 26 or later; callers must check the SDK level before calling.
     */
    @JvmStatic
    fun m(id: String, name: CharSequence): NotificationChannelGroup {
        return NotificationChannelGroup(id, name)
    }

    /**
     * Same API 26 precondition; importance takes a NotificationManager IMPORTANCE_ constant.
     */
    @JvmStatic
    fun m(
        id: String,
        name: CharSequence,
        importance: Int
        ): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$2`() {
    }
}
