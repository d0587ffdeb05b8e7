package app.tv.ui

import kotlin.jvm.internal.Lambda

object NullMapper : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
