/*
 * Draws one tab entry as a horizontal row that holds a bar and then the tab title. Focus and
 * selection together decide the bar's size and fill and the text's colour and weight. focused and
 * the tab come from construction, selected arrives with each call, and the content type read from
 * statusState feeds the title. The row is built by a fixed series of composer calls that open it,
 * fill its two children and close it again in the order shown.
 */
package app.tv.cinema

import C.J1_2
import C.d1_2
import C.k_2
import C.n_2
import C.q_2
import androidx.compose.runtime.MutableState
import app.tv.ContentType
import app.tv.TvTab
import app.tv.ui.TvColors
import h0.u_2
import j0.g_2
import r.G_2
import r.J_2
import r.h_2

/** Content of a tab inside TvFocusableSurface: an indicator bar followed by the tab title. */
internal class TvSurfaceContent(
    private val focused: Boolean,
    private val tabState: TvTab,
    private val statusState: MutableState<ContentType?>
) : (h_2, Boolean, n_2, Int) -> Unit {
    override fun invoke(focusScope: h_2, selected: Boolean, composer: n_2, flags: Int) {
        var mask = flags
        // When the 0x70 bits are all clear, 32 or 16 is ORed in depending on composer.c(selected).
        // For example, flags 0 becomes 32 or 16.
        if (mask and 0x70 == 0) {
            mask = mask or if (composer.c(selected)) 32 else 16
        }
        // Returns early only when the 0x2D1 bits equal 0x90 and composer.B() is true. Mask 144
        // qualifies because 144 and 721 is 144, while mask 16 gives 16 and goes on to draw.
        if (mask and 0x2D1 == 0x90 && composer.B()) {
            composer.e()
            return
        }
        // Paired with the q_2.P() call at the end; both are gated on q_2.H(), so either both run
        // or neither does.
        if (q_2.H()) {
            q_2.Q(-1282651023, mask, -1, "com.eldetor.tv.TvCinemaRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvMainActivity.kt:1199)")
        }
        val surfaceModifier = androidx.compose.ui.d_2.a_5
        val fillModifier = androidx.compose.foundation.layout.d_2.h(surfaceModifier, 0.0F, 1, null)
        // The value 10 is used three times: in the row modifier, as the arrangement gap, and as
        // the bar size when the tab is neither focused nor selected.
        val spacing = 10f
        val rowModifier = androidx.compose.foundation.layout.c_2.k(fillModifier, D0.i_2.f(spacing), 0.0F, 2, null)
        val arrangement = r.a_2.a.m(D0.i_2.f(spacing))
        val alignment = O.b_2.a.i()
        // Inlined row layout
        composer.f(693286680)
        val layoutCol = G_2.a(arrangement, alignment, composer, 54)
        composer.f(-1323940314)
        val groupHash = k_2.a(composer, 0)
        val density = composer.r()
        val nodeFactory = g_2.k
        val createNode = nodeFactory.a()
        val materialize = u_2.a(rowModifier)
        if (composer.K() !is C.g_2<*>) {
            k_2.c()
        }
        composer.A()
        if (composer.p()) {
            composer.I(createNode)
        } else {
            composer.t()
        }
        val updater = J1_2.a(composer)
        J1_2.b(updater, layoutCol, nodeFactory.c())
        J1_2.b(updater, density, nodeFactory.e())
        val applyBlock = nodeFactory.b()
        // The hash is written and applyBlock registered when p() is true or the stored h() differs
        // from groupHash; with equal hashes and p() false, both are skipped.
        if (updater.p() || updater.h() != groupHash) {
            updater.z(groupHash)
            updater.g(groupHash, applyBlock)
        }
        materialize.invoke(d1_2.a(d1_2.b(composer)), composer, 0)
        composer.f(2058660585)
        val rowCol = J_2.a
        // The bar has size 4 in one dimension. In the other it is 10 when idle and 22 when focused
        // or selected, and it is passed through v.g_2.c with 999.
        r.f_2.a(
            R.f_2.a(
                androidx.compose.foundation.layout.d_2.i(
                    androidx.compose.foundation.layout.d_2.n(surfaceModifier, D0.i_2.f(4f)),
                    if (!focused && !selected) D0.i_2.f(spacing) else D0.i_2.f(22f)
                ),
                v.g_2.c(D0.i_2.f(999f))
            ).c(
                if (focused) {
                    // Focused and selected produce the same accentBrush fill; only the idle case
                    // uses c_2.d with U.u0_2.b.d().
                    androidx.compose.foundation.c_2.b(surfaceModifier, TvColors.accentBrush, null, 0.0F, 6, null)
                } else if (selected) {
                    androidx.compose.foundation.c_2.b(surfaceModifier, TvColors.accentBrush, null, 0.0F, 6, null)
                } else {
                    androidx.compose.foundation.c_2.d(surfaceModifier, U.u0_2.b.d(), null, 2, null)
                }
            ),
            composer,
            0
        )
        // The title depends on the current content type, so a change in statusState changes the
        // text; a null type is passed to title as it is.
        val text = tabState.title(getUpdateStatusState(statusState))
        // Focused or selected gets U.u0_2.b.f() and weight o.a(); idle gets TvColors.textSecondary
        // and weight o.c().
        val color = if (focused || selected) U.u0_2.b.f() else TvColors.textSecondary
        val fontSize = D0.y_2.e(18)
        val fontWeight = if (focused || selected) w0.q_2.o.a() else w0.q_2.o.c()
        A.u_2.a(
            text,
            null,
            color,
            fontSize,
            null,
            fontWeight,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            1,
            0,
            null,
            null,
            composer,
            3072,
            3072,
            122834
        )
        // These four closing calls end the row opened above; LoginButtonContent ends its column
        // and its row with the same G, H, G, G run repeated twice.
        composer.G()
        composer.H()
        composer.G()
        composer.G()
        // Same q_2.H() gate as the Q call at the start, so P runs only when Q ran.
        if (q_2.H()) {
            q_2.P()
        }
    }
}
