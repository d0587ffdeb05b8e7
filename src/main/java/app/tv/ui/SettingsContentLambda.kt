package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.repo.OnlineDeviceSession

/**
 * All inputs are fields so one instance can serve as the composable body of the account section;
 * devices is read as a list through getItems.
 */
class SettingsContentLambda(
    val account: MemberAccount,
    val repository: ContentRepository,
    val focus: FocusRequester?,
    val onLogout: Function0<Unit>,
    val onFocus: Function0<Unit>,
    val onLogin: Function0<Unit>,
    val deviceName: String,
    val devices: MutableState<List<OnlineDeviceSession>>,
) {
    @Composable
    operator fun invoke() {
        val modifier = Modifier
        val focusRequester = focus
        val onLogoutClick = onLogout
        val onFocused = onFocus
        val onLoginClick = onLogin
        val tvName = deviceName
        // Row: avatar, account details and the account action button, spaced 16 dp apart and
        // centred vertically.
        Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar gets both URLs, the nickname, the VIP flag and the repository config,
            // drawn at 52 dp.
            TvUserAvatar(account.avatarUrl, account.avatarFallbackUrl, account.nickname, account.isVipActive, repository.config, 52.dp)
            // weight(1f) gives the text column all width left after the avatar, the button and the
            // 16 dp gaps, so long text cannot push the button out of the row.
            // Column: account name and the hint about the current TV, start-aligned, 4 dp apart.
            Column(modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // Signed-in accounts show nickname and VIP label joined by a middle dot, so nickname A
                // with label B reads "A · B"; guests get the guest-mode line whatever the nickname
                // holds.
                val target = if (account.isLoggedIn) "${account.nickname} · ${account.vipLabel}" else "当前为游客浏览模式"
                Text(text = target, color = DanmakuTheme.colorBright.asColor(), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                // Names this TV by deviceName and says sign-in is only by scanning with the phone app,
                // with other device management on the phone; 16 sp text on a 22 sp line height.
                Text(
                    text = "当前电视：" + tvName + "（仅限手机 App 扫码登录；其他设备管理请前往手机端）",
                    color = DanmakuTheme.colorDeepGlow.asColor(), fontSize = 16.sp, lineHeight = 22.sp,
                )
            }
            // Attaching the given FocusRequester lets callers move focus onto the action button; a
            // null requester leaves the plain modifier.
            val focusModifier = if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier
            // Signed-in accounts get a danger-styled logout button calling onLogout, guests a
            // primary phone-app login button calling onLogin.
            if (account.isLoggedIn) {
                TvActionButton("退出当前账号", onLogoutClick, focusModifier, destructive = true, onFocused = onFocused)
            } else {
                TvActionButton("手机 App 扫码登录", onLoginClick, focusModifier, primary = true, onFocused = onFocused)
            }
        }
        // Read-only list of at most six online devices for a signed-in account.
        if (account.isLoggedIn && getItems(devices).isNotEmpty()) {
            // Device rows sit 8 dp apart; the whole column, header included, appears only for
            // a signed-in account with a non-empty devices list.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(text = "当前在线设备（只读）", color = DanmakuTheme.colorDeepGlow.asColor(), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // Only the first six sessions are shown: nine sessions give six rows, three give
                // three.
                for (deviceSession in getItems(devices).take(6)) {
                    val cornerRadius = 12f
                    // Clipping to the 12 dp rounded shape first keeps the warm background inside
                    // the corners; a 1 dp sand border of the same shape follows, with 14 dp
                    // horizontal and 10 dp vertical padding inside.
                    val deviceMod = Modifier.fillMaxWidth().clip(RoundedCornerShape(cornerRadius.dp))
                        .background(DanmakuTheme.colorWarm.asColor())
                        .border(1.dp, DanmakuTheme.colorSand.asColor(), RoundedCornerShape(cornerRadius.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                    // SpaceBetween puts the device name at the left edge and the status label at
                    // the right, both centred vertically.
                    Row(deviceMod, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Device name and normalized platform are joined by a middle dot; weight(1f),
                        // one line and an ellipsis let a long name shrink so the status label stays
                        // visible.
                        Text(
                            text = "${deviceSession.deviceName} · ${normalizeText(deviceSession.platform)}",
                            modifier = Modifier.weight(1f), color = DanmakuTheme.colorBright.asColor(), fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                        // The session marked current is labelled as this device in the snow colour;
                        // every other one reads online in the paper colour.
                        Text(
                            text = if (deviceSession.isCurrent) "当前设备" else "在线",
                            color = if (deviceSession.isCurrent) DanmakuTheme.colorSnow.asColor() else DanmakuTheme.colorPaper.asColor(),
                            fontSize = 16.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}
