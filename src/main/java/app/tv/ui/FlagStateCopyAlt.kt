/*
 * Hands onChange a copy of series with isFollowed replaced by the stored flag.
 */
package app.tv.ui

internal class FlagStateCopyAlt(private val onChange: (TvPosterCardModel) -> Unit, private val series: TvPosterCardModel, private val flag: Boolean) : Function0<Unit> {
    override fun invoke() {
        onChange(series.copy(favorite = flag))
    }
}
