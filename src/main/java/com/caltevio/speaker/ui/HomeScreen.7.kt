/*
 * Renders one lazy-list item: a row of four equal-width action tiles, an animated confirmation
 * after a test, and status and error lines below. Every tap is handed to a helper that receives
 * the shared SpeakerCore and HapticFeedback plus the caller-owned MutableStates. Those helpers
 * write tested, testError and menu, and this function only reads them to decide what to show. The
 * State values are read during composition, so the row recomposes whenever the caller updates
 * them.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.service.SpeakerCore

/*
 * The action row shown as a lazy item on the home screen: test, repeat, stop,
 * mute/unmute with its menu, and the status and error text below it.
 * Declared elsewhere in this file and used here:
 *
 *   ActionTile(icon, label, modifier, emphasized, enabled, onClick), where emphasized and enabled have defaults
 *   runTest(core, st, tested, testError, haptic)
 *   repeatLast(core, last3, haptic)
 *   stopPlayback(core, haptic)
 *   unmute(ctx, core, haptic)
 *   openMenu(menu)
 *   closeMenu(menu)
 *   ColumnScope.dropdownContent(ctx, core, haptic, menu)
 *   AnimatedVisibilityScope.testedContent(cs)
 */
@Composable
private fun LazyItemScope.ActionRow(
  muted: Boolean,
  st: State<SpeakerCore.State>,
  enabled: State<Boolean>,
  m: State<Long>,
  cs: ColorScheme,
  last3: State<List<SpeakerCore.ClipUi>>,
  core: SpeakerCore,
  haptic: HapticFeedback,
  menu: MutableState<Boolean>,
  ctx: Context,
  tested: MutableState<Boolean>,
  testError: MutableState<String?>
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top
  ) {
    // This tile is emphasized, and runTest receives st, tested and testError so it can set the
    // flags that drive the animated content and the error line further down.
    ActionTile(
      Icons.Default.PlayArrow,
      "Test",
      Modifier.weight(1f),
      emphasized = true
    ) {
      runTest(core, st, tested, testError, haptic)
    }
    // Repeat stays disabled while last3 is empty, so repeatLast is only reachable when at least
    // one recent clip exists.
    ActionTile(
      Icons.Default.Replay,
      "Repeat",
      Modifier.weight(1f),
      enabled = last3.value.isNotEmpty()
    ) {
      repeatLast(core, last3, haptic)
    }
    ActionTile(Icons.Default.Stop, "Stop", Modifier.weight(1f)) {
      stopPlayback(core, haptic)
    }

    // The Box anchors the DropdownMenu to the fourth slot; the menu is declared whichever tile is
    // shown, but only the Mute tile opens it.
    Box(
      Modifier.weight(1f),
      contentAlignment = Alignment.TopStart
    ) {
      // Being muted or having announcements disabled both show Unmute; Mute appears only when
      // neither holds, and it opens the menu instead of muting directly.
      if (muted || !enabled.value) {
        ActionTile(Icons.Default.VolumeUp, "Unmute", Modifier.fillMaxWidth()) {
          unmute(ctx, core, haptic)
        }
      } else {
        ActionTile(
          Icons.Default.VolumeOff,
          "Mute",
          Modifier.fillMaxWidth()
        ) {
          openMenu(menu)
        }
      }
      DropdownMenu(
        expanded = menu.value,
        onDismissRequest = { closeMenu(menu) }
      ) {
        dropdownContent(ctx, core, haptic, menu)
      }
    }
  }

  // A spring with damping ratio 0.5 growing from scale zero overshoots and bounces as the tested
  // content appears; exit only fades.
  AnimatedVisibility(
    visible = tested.value,
    enter = scaleIn(
      animationSpec = spring(
        dampingRatio = 0.5f
      ),
      initialScale = 0f
    )
      + fadeIn(),
    exit = fadeOut()
  ) {
    testedContent(cs)
  }

  // The empty branch means the subtitle shows only in the muted or disabled case, the exact
  // condition that shows the Unmute tile.
  if (!muted && enabled.value) {
  } else {
    // Disabled wins over muted. An m of Long.MAX_VALUE marks a mute with no end; any other value
    // is formatted as a clock time, e.g. a mute ending at 15:30 reads "Muted until 3:30 PM" in a
    // 12-hour locale.
    val subtitle = when {
      !enabled.value -> "Announcements are off"
      m.value == Long.MAX_VALUE -> "Muted until you unmute"
      else -> "Muted until ${
        DateUtils.formatDateTime(
          ctx,
          m.value,
          DateUtils.FORMAT_SHOW_TIME
        )
      }"
    }
    Text(
      subtitle,
      color = cs.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(top = 8.dp)
    )
  }

  // Copying to a local lets the null check smart-cast the message to String for Text.
  val testErrorMessage = testError.value
  if (testErrorMessage == null) {
  } else {
    Text(
      testErrorMessage,
      color = cs.error,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(top = 8.dp)
    )
  }
}
