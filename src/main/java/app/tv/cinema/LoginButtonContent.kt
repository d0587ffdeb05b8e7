/*
 * Draws the account entry: a row holding an avatar of size 38 and then a column that stacks the
 * display name over a status line. Every displayed value is read from stateHolder through
 * getUpdateInfo2Flag, and the repository supplies only the avatar loader. A logged-out account
 * shows the scan-login prompt instead of its status text, and the highlight flag alone picks the
 * status colour. The row and the nested column are each set up with the same series of composer
 * calls, and the column is built inside the row.
 */
package app.tv.cinema

import B2.V_2
import C.J1_2
import C.d1_2
import C.k_2
import C.n_2
import C.q_2
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.tv.ui.AccountAvatar
import app.tv.ui.TvColors
import h0.u_2
import j0.g_2
import r.G_2
import r.H_2
import r.J_2
import r.h_2
import r.l_2

/** Account row inside TvFocusableSurface: avatar, name and login status. */
internal class LoginButtonContent(
    private val repository: ContentRepository,
    private val stateHolder: MutableState<Any?>
) : (h_2, Boolean, n_2, Int) -> Unit {
    override fun invoke(focusScope: h_2, selected: Boolean, composer: n_2, flags: Int) {
        val mask = flags
        // Unlike TvSurfaceContent, the flags are not adjusted for selected first. The early return
        // happens only when the 0x281 bits equal 128 and composer.B() is true: flags 128 returns
        // early, while 129 or 0 draws.
        if (mask and 0x281 == 128 && composer.B()) {
            composer.e()
            return
        }
        // Gated on q_2.H() like the P call at the end, so the two always run together.
        if (q_2.H()) {
            q_2.Q(-1550027795, mask, -1, "com.eldetor.tv.TvCinemaRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvMainActivity.kt:1259)")
        }
        val surfaceModifier = androidx.compose.ui.d_2.a_5
        val fillModifier = androidx.compose.foundation.layout.d_2.h(surfaceModifier, 0.0F, 1, null)
        // The value 10 feeds both the row modifier and the gap between the avatar and the text
        // column.
        val spacing = 10f
        val rowModifier = androidx.compose.foundation.layout.c_2.i(fillModifier, D0.i_2.f(spacing))
        val arrangements = r.a_2.a
        val arrangement = arrangements.m(D0.i_2.f(spacing))
        val alignments = O.b_2.a
        val alignment = alignments.i()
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
        // The hash is written and applyBlock registered only when p() is true or h() differs from
        // groupHash; the column below runs the same check with its own hash.
        if (updater.p() || updater.h() != groupHash) {
            updater.z(groupHash)
            updater.g(groupHash, applyBlock)
        }
        materialize.invoke(d1_2.a(d1_2.b(composer)), composer, 0)
        composer.f(2058660585)
        val rowCol = J_2.a
        // getUpdateInfo2Flag(stateHolder) is called once per argument, and each call reads the
        // state at that moment; the avatar gets the URL, text, name, highlight flag, the
        // repository's loader and size 38.
        AccountAvatar(
            getUpdateInfo2Flag(stateHolder).avatarUrl,
            getUpdateInfo2Flag(stateHolder).avatarText,
            getUpdateInfo2Flag(stateHolder).displayName,
            getUpdateInfo2Flag(stateHolder).isHighlighted,
            repository.avatarLoader(),
            D0.i_2.f(38f),
            null,
            composer,
            V_2.m shl 12 or 0x30000,
            64
        )
        // Built from rowCol, which is defined only after the row is set up, so this line must stay
        // below the row's setup calls.
        val loginModifier = H_2.a(rowCol, surfaceModifier, 1.0F, false, 2, null)
        // Inlined column layout
        composer.f(-483455358)
        // The nested column reuses the row's nodeFactory but takes its own group hash, density and
        // materialized modifier, so its hash check is separate from the row's.
        val loginLayoutCol = r.i_2.a(arrangements.f(), alignments.j(), composer, 0)
        composer.f(-1323940314)
        val loginGroupHash = k_2.a(composer, 0)
        val loginDensity = composer.r()
        val loginCreateNode = nodeFactory.a()
        val loginMaterialize = u_2.a(loginModifier)
        if (composer.K() !is C.g_2<*>) {
            k_2.c()
        }
        composer.A()
        if (composer.p()) {
            composer.I(loginCreateNode)
        } else {
            composer.t()
        }
        val loginUpdater = J1_2.a(composer)
        J1_2.b(loginUpdater, loginLayoutCol, nodeFactory.c())
        J1_2.b(loginUpdater, loginDensity, nodeFactory.e())
        val loginApplyBlock = nodeFactory.b()
        if (loginUpdater.p() || loginUpdater.h() != loginGroupHash) {
            loginUpdater.z(loginGroupHash)
            loginUpdater.g(loginGroupHash, loginApplyBlock)
        }
        loginMaterialize.invoke(d1_2.a(d1_2.b(composer)), composer, 0)
        composer.f(2058660585)
        val loginCol = l_2.a
        // The name line uses TvColors.textPrimary, size 16, weight o.a() and textOverflow.b().
        val accountName = getUpdateInfo2Flag(stateHolder).displayName
        val nameColor = TvColors.textPrimary
        val fontSize = D0.y_2.e(16)
        val fontWeight = w0.q_2.o.a()
        val textOverflow = C0.r_2.a
        A.u_2.a(
            accountName,
            null,
            nameColor,
            fontSize,
            null,
            fontWeight,
            null,
            0L,
            null,
            null,
            0L,
            textOverflow.b(),
            false,
            1,
            0,
            null,
            null,
            composer,
            200064,
            3120,
            120786
        )
        // A logged-in account shows its statusText; otherwise the fixed prompt is shown. The
        // colour checks isHighlighted independently, so a logged-out but highlighted account shows
        // the prompt in highlightText.
        A.u_2.a(
            if (getUpdateInfo2Flag(stateHolder).isLoggedIn) getUpdateInfo2Flag(stateHolder).statusText else "点击扫码登录",
            null,
            if (getUpdateInfo2Flag(stateHolder).isHighlighted) TvColors.highlightText else TvColors.textMuted,
            D0.y_2.e(16),
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            textOverflow.b(),
            false,
            1,
            0,
            null,
            null,
            composer,
            3072,
            3120,
            120818
        )
        // Eight closing calls: the first four end the column and the last four end the enclosing
        // row, each in the G, H, G, G order that TvSurfaceContent uses.
        composer.G()
        composer.H()
        composer.G()
        composer.G()
        composer.G()
        composer.H()
        composer.G()
        composer.G()
        if (q_2.H()) {
            q_2.P()
        }
    }
}
