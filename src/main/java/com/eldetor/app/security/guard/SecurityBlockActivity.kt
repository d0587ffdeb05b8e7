/*
 * Shows a full-screen block page for TV when a SecurityPolicy.BlockReason stops the app. The
 * reason's code, title and guidance fill the text, and blank title or guidance falls back to
 * built-in wording. The two buttons only call the caller's onRetry and onExit, so the screen never
 * clears the block by itself. Focus state is kept locally: Retry takes focus at start so a
 * remote's D-pad lands on it, and each button enlarges and outlines itself while focused.
 */
package com.eldetor.app.security.guard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable (called from BlockScreenContent) with no state of its own beyond focus: what a retry or exit does is decided
 * entirely by the lambdas passed in.
 */
@Composable
internal fun TvSecurityBlockScreen(
    reason: SecurityPolicy.BlockReason,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; it must be the one attached to the
    // Retry button below for the startup request to reach that button.
    val retryFocusRequester = remember { FocusRequester() }
    // Written by onFocusChanged and read by scale and border, so a focus move triggers
    // recomposition of the affected button's look.
    var retryFocused by remember { mutableStateOf(false) }
    var exitFocused by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the screen enters composition and does not drag focus
    // back to Retry after the user moves to Exit.
    LaunchedEffect(Unit) {
        // The requester may not be attached yet; a failed request is ignored.
        runCatching { retryFocusRequester.requestFocus() }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090C12))
            .padding(horizontal = 48.dp, vertical = 27.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card before fillMaxWidth fills, so on a padded width of 864dp the card
        // is 760dp and centered by the outer Box, while a narrower screen gets the full width.
        Column(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth()
                .background(Color(0xFF131824), RoundedCornerShape(24.dp))
                .border(1.5.dp, Color(0x55EF4444), RoundedCornerShape(24.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 999dp radius is larger than half the pill's height, and the shape clamps it,
                // giving fully rounded ends whatever the text size.
                Box(
                    modifier = Modifier
                        .background(Color(0x33EF4444), RoundedCornerShape(999.dp))
                        .border(1.dp, Color(0x88EF4444), RoundedCornerShape(999.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    Text("星空漫剧 TV 安全保护", color = Color(0xFFFCA5A5), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // The same code appears again in larger type in the status box below.
                Text("安全提示码：${reason.code}", color = Color(0xFF94A3B8), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // ifBlank also covers whitespace-only results, so the heading is never visibly empty.
            Text(
                reason.title().ifBlank { "运行环境安全校验未通过" },
                color = Color(0xFFF1F5F9),
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                reason.guidance().ifBlank { "为保护账号与服务安全，当前电视环境已暂停访问。请使用官方正版安装包并在正常网络环境下重试。" },
                color = Color(0xFF94A3B8),
                fontSize = 20.sp,
                lineHeight = 30.sp,
            )
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFF0E131E), RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("阻断状态码", color = Color(0xFF94A3B8), fontSize = 16.sp)
                    Text(reason.code, color = Color(0xFFF1F5F9), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            // Added to the column's 18dp spacing on both sides, this makes the gap above the
            // buttons 18 + 6 + 18 = 42dp.
            Spacer(modifier = Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // scale only changes drawing, not layout, so a focused 1.04 button does not push
                // its neighbour; the focus border is absent when unfocused.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .focusRequester(retryFocusRequester)
                        .onFocusChanged { retryFocused = it.isFocused }
                        .scale(if (retryFocused) 1.04f else 1.0f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F7CFF), contentColor = Color.White),
                    border = if (retryFocused) BorderStroke(3.dp, Color(0xFF638CFF)) else null,
                ) { Text("重新检测", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
                // Has no focus requester, so it is reached only by moving focus from Retry; it
                // keeps a faint 1dp outline unfocused and switches to the 3dp focus border when
                // focused.
                Button(
                    onClick = onExit,
                    modifier = Modifier
                        .onFocusChanged { exitFocused = it.isFocused }
                        .scale(if (exitFocused) 1.04f else 1.0f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A2233), contentColor = Color(0xFFF1F5F9)),
                    border = if (exitFocused) BorderStroke(3.dp, Color(0xFF638CFF)) else BorderStroke(1.dp, Color(0x33FFFFFF)),
                ) { Text("退出应用", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
