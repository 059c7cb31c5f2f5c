package uk.co.sytevia.transferencevoid.desktop

import com.badlogic.gdx.backends.lwjgl.LwjglApplication
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration

import uk.co.sytevia.transferencevoid.TransferenceVoid

@Suppress("unused")
fun main(arg: Array<String>) {
    val config = LwjglApplicationConfiguration()
    // Fullscreen at the desktop's current resolution, so the display mode already in use is kept.
    val displayMode = LwjglApplicationConfiguration.getDesktopDisplayMode()
    config.width = displayMode.width
    config.height = displayMode.height
    config.fullscreen = true
    LwjglApplication(TransferenceVoid, config)
}
