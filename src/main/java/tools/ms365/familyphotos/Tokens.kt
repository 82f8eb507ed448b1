package tools.ms365.familyphotos

/**
 * Colour tokens (ARGB) of the native sheets and the sync panel, light or dark. The accent is the
 * brand colour.
 */
class Tokens(val dark: Boolean) {
    val scrim = if (dark) 0x99000000.toInt() else 0x66000000
    val surface = if (dark) 0xFF1B2030.toInt() else 0xFFFFFCF7.toInt()
    val border = if (dark) 0xFF2E3650.toInt() else 0xFFE6DFD2.toInt()
    val text = if (dark) 0xFFECEEF4.toInt() else 0xFF1F2330.toInt()
    val text2 = if (dark) 0xFFC9CDD9.toInt() else 0xFF3A4050.toInt()
    val muted = if (dark) 0xFF9AA0B4.toInt() else 0xFF6B7080.toInt()
    val ink = if (dark) 0xFFECEEF4.toInt() else 0xFF1F2330.toInt()
    val onInk = if (dark) 0xFF1B2030.toInt() else 0xFFFFFFFF.toInt()
    val bg2 = if (dark) 0xFF262C40.toInt() else 0xFFF1ECE3.toInt()
    val accent = 0xFFE8744B.toInt()
    val accentTrack = if (dark) 0xFF7A4634.toInt() else 0xFFF5C6B3.toInt()
}
