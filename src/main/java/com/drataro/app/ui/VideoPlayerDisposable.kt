package com.drataro.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

/** 离开组合时释放播放器。 */
internal fun DisposableEffectScope.releaseOnDispose(player: ExoPlayer): DisposableEffectResult =
    onDispose { player.release() }
