/*
 * Defines three prebuilt icon lambdas for player controls: a back arrow and ten-second rewind and
 * forward glyphs. Because each is a value of type @Composable () -> Unit, it can be passed
 * straight into a slot parameter instead of being wrapped in a new lambda.
 */
package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The back arrow is 28 dp with a fixed opaque tint and has an Arabic content description for
 * accessibility services.
 */
internal val backIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "الرجوع",
                modifier = Modifier.size(28.dp),
                tint = Color(0xFF5A3B00),
            )
        }

/**
 * The seek icons are 34 dp, larger than the back arrow, and tinted white.
 */
internal val replay10Icon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.Replay10,
                contentDescription = "رجوع 10 ثوان",
                modifier = Modifier.size(34.dp),
                tint = Color.White,
            )
        }

/**
 * This matches replay10Icon in size and tint, so the two seek buttons look alike.
 */
internal val forward10Icon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.Forward10,
                contentDescription = "تقديم 10 ثوان",
                modifier = Modifier.size(34.dp),
                tint = Color.White,
            )
        }
