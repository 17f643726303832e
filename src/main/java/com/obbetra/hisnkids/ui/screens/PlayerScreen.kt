package com.obbetra.hisnkids.ui.screens

import androidx.compose.runtime.Composable
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.ui.MainViewModel

@Composable
fun VideoPlayerScreen(viewModel: MainViewModel, player: HisnPlayer) {
}
