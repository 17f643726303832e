package com.obbetra.hisnkids.ui.screens

import androidx.compose.runtime.Composable
import com.obbetra.hisnkids.ui.MainViewModel

@Composable
fun OfflineLibraryScreen(viewModel: MainViewModel) {
}
