/*
 * Click callback that, when invoked, calls commitForm with the holder, the five captured states,
 * the index state and name; the state objects themselves are held, so commitForm sees their
 * current values.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import platform.ContextHolder

class CatalogRowCommit(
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
