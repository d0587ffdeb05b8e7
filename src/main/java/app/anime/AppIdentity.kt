package app.anime

import android.content.Context
import java.util.UUID

/** Identity of this installation: a random id made once and kept in the app's private preferences. */
object AppIdentity {
    @Synchronized
    fun getIdentity(context: Context): String {
        val prefs = context.getSharedPreferences("app_identity", Context.MODE_PRIVATE)
        prefs.getString("installation_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("installation_id", id).commit()
        return id
    }
}
