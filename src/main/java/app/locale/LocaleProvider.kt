package app.locale

import android.content.Context

/** Looks user-facing text up by its string resource name, in the app's current locale. */
object LocaleProvider {
    @Volatile private var context: Context? = null

    /** Called once from the process start with the application context. */
    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** The string resource named [key]; the key itself when there is no context or no such resource. */
    @JvmStatic
    fun getString(key: String): String {
        val ctx = context ?: return key
        val id = ctx.resources.getIdentifier(key, "string", ctx.packageName)
        return if (id == 0) key else ctx.getString(id)
    }
}
