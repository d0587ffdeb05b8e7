/*
 * Binds one model to a callback as a no-argument action.
 */
package app.tv.ui

class OwnerCallAction(private val callback: (TvPosterCardModel) -> Unit, private val item: TvPosterCardModel) : () -> Unit {
    override operator fun invoke() {
        callback(item)
    }
}
