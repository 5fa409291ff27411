package com.obrotro.ui.theme

import androidx.compose.ui.graphics.Color

// DEFINICIÓN DE LA PALETA DE TRACKCODE

// Fondo general (un gris muy claro, casi blanco)
val BackgroundLight = Color(0xFFF2F2F2)

// VERDE PRINCIPAL
val PrimaryGreen = Color(0xFF7EB73D)

// BLANCO PURO
val White = Color(0xFFFFFFFF)

// NEGRO PURO (para textos)
val TextBlack = Color(0xFF000000)

// Gris muy claro
val TCLightGray = Color(0xFFF9F9F9)
