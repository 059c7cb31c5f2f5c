/*
 * Shows the final score once the font is available. The constructor queues the font with the
 * shared asset manager. Each frame then either advances loading by one update step or, once the
 * font has loaded, clears the screen to black and draws the score line in white near the bottom
 * left.
 */
package uk.co.sytevia.transferencevoid.screen

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import uk.co.sytevia.transferencevoid.TransferenceVoid

class EndScreen(val score: Int): ScreenAdapter() {

    val spriteBatch: SpriteBatch = SpriteBatch()

    init {
        TransferenceVoid.assetManager.load("fonts/envy_code_r_32.fnt", BitmapFont::class.java)
    }

    override fun render(delta: Float) {
        if (TransferenceVoid.assetManager.isLoaded("fonts/envy_code_r_32.fnt")) {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

            val font = TransferenceVoid.assetManager.get("fonts/envy_code_r_32.fnt", BitmapFont::class.java)

            spriteBatch.begin()
            font.color = Color.WHITE
            font.draw(spriteBatch, "Data uploaded: $score", 32f, 64f)
            spriteBatch.end()
        } else {
            TransferenceVoid.assetManager.update()
        }
    }

    /**
     * Only the batch belongs to this screen; the font stays with the shared asset manager.
     */
    override fun dispose() {
        spriteBatch.dispose()
    }
}
