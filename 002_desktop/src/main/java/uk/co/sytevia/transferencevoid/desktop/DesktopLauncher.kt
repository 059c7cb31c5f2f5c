/*
 * Launches the game on desktop through libGDX's LWJGL backend, running fullscreen at the current
 * desktop display mode's resolution.
 */
package uk.co.sytevia.transferencevoid.desktop

import com.badlogic.gdx.backends.lwjgl.LwjglApplication
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration
import uk.co.sytevia.transferencevoid.TransferenceVoid

fun main(arg: Array<String>) {
    val config = LwjglApplicationConfiguration()
    val displayMode = LwjglApplicationConfiguration.getDesktopDisplayMode()
    config.width = displayMode.width
    config.height = displayMode.height
    config.fullscreen = true
    // TransferenceVoid is passed without being constructed, so it is a Kotlin object serving as
    // the application listener.
    LwjglApplication(TransferenceVoid, config)}
