package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import platform.ContextHolder

class CatalogRowCommit2(
    val name: String,
    val holder: ContextHolder,
    val first: MutableState<Any?>,
    val second: MutableState<Any?>,
    val third: MutableState<Any?>,
    val fourth: MutableState<Any?>,
    val fifth: MutableState<Any?>,
    val index: MutableIntState,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        commitForm(holder, first, second, third, fourth, fifth, index, name)
    }
}
