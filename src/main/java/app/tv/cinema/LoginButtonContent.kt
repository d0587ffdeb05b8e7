/*
 * Draws the account entry: a row holding an avatar of size 38 and then a column that stacks the
 * display name over a status line. Every displayed value is read from stateHolder through
 * getUpdateInfo2Flag, and the repository supplies only the avatar loader. A logged-out account
 * shows the scan-login prompt instead of its status text, and the highlight flag alone picks the
 * status colour. The row and the nested column are each set up with the same series of composer
 * calls, and the column is built inside the row.
 */
package app.tv.cinema

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ui.AccountAvatar
import app.tv.ui.TvColors

/** Account row inside TvFocusableSurface: avatar, name and login status. */
internal class LoginButtonContent(
    private val repository: ContentRepository,
    private val stateHolder: MutableState<MemberAccount>
) {
    @Composable
    operator fun invoke(focusScope: BoxScope, selected: Boolean) {
        // The value 10 feeds both the row modifier and the gap between the avatar and the text
        // column.
        val spacing = 10.dp
        Row(
            Modifier.fillMaxWidth().padding(spacing),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // getUpdateInfo2Flag(stateHolder) is called once per argument, and each call reads the
            // state at that moment; the avatar gets the URL, fallback, name, highlight flag, the
            // repository's loader and size 38.
            AccountAvatar(
                getUpdateInfo2Flag(stateHolder).avatarUrl,
                getUpdateInfo2Flag(stateHolder).avatarFallbackUrl,
                getUpdateInfo2Flag(stateHolder).nickname,
                getUpdateInfo2Flag(stateHolder).isVipActive,
                repository.avatarLoader(),
                38.dp,
            )
            Column(Modifier.weight(1f)) {
                // The name line uses TvColors.textPrimary, size 16, bold and an ellipsis.
                Text(
                    getUpdateInfo2Flag(stateHolder).nickname, color = TvColors.textPrimary, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // A logged-in account shows its status text; otherwise the fixed prompt is shown.
                // The colour checks the highlight flag independently, so a logged-out but
                // highlighted account shows the prompt in highlightText.
                Text(
                    if (getUpdateInfo2Flag(stateHolder).isLoggedIn) getUpdateInfo2Flag(stateHolder).vipLabel else "点击扫码登录",
                    color = if (getUpdateInfo2Flag(stateHolder).isVipActive) TvColors.highlightText else TvColors.textMuted,
                    fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}
