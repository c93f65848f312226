package ch.dranera.taporder.core

/** Erlaubte Bildschirm-Orientierungen. */
enum class OrientationMask { PORTRAIT, LANDSCAPE, ALL }
