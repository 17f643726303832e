package com.obbetra.hisnkids.ui.test

import androidx.compose.runtime.Composable
import com.obbetra.hisnkids.playback.HisnPlayer

@Composable
fun TechnicalTestScreen(viewModel: TestScreenViewModel, player: HisnPlayer, onBack: () -> Unit) {
}
