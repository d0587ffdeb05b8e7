package app.tv.ui

import kotlin.jvm.internal.Lambda

class IndexedMapper2(
    val mapper: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    fun invokeAt(index: Int): Any? = mapper.invoke(items[index])

    override fun invoke(p1: Int): Any? = invokeAt(p1)
}
