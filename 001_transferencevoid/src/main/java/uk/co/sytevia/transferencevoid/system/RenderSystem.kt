/*
 * Renders every entity in the renderable family through a scene2d stage. The constructor sets up a
 * y-up orthographic camera and viewport, then adds one actor whose draw passes each renderable
 * entity to processEntity, which calls that entity's render function with the stage's batch. Each
 * update clears the screen to black, then acts and draws the stage, and that draw is what triggers
 * the entity rendering.
 */
package uk.co.sytevia.transferencevoid.system

import com.badlogic.ashley.core.Entity
import com.badlogic.ashley.core.EntitySystem
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.Scaling
import com.badlogic.gdx.utils.viewport.ScalingViewport
import uk.co.sytevia.transferencevoid.component.RENDERABLE
import uk.co.sytevia.transferencevoid.component.RENDERABLE_FAMILY

/**
 * Priority 1000 makes Ashley run this after systems with lower priority values, such as physics
 * and timers.
 */
class RenderSystem(viewportWidth: Float = Gdx.graphics.width.toFloat(), viewportHeight: Float = Gdx.graphics.height.toFloat()) : EntitySystem(1000), Disposable {
    val camera = OrthographicCamera()
    val viewport = ScalingViewport(Scaling.none, viewportWidth, viewportHeight, camera)
    val stage = Stage(viewport)

    init {
        camera.setToOrtho(false, viewportWidth, viewportHeight)


        // Draws every renderable entity as part of the stage's draw pass
        stage.addActor(object : Actor() {
            override fun draw(batch: Batch, parentAlpha: Float) {
                engine.getEntitiesFor(RENDERABLE_FAMILY).forEach { entity ->
                    this@RenderSystem.processEntity(entity, Gdx.graphics.deltaTime)
                }
            }
        })
    }

    override fun update(deltaTime: Float) {
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        stage.act(deltaTime)
        stage.draw()
    }

    fun processEntity(entity: Entity, deltaTime: Float) {
        // Runs inside the stage's draw, so the batch has already begun.
        RENDERABLE.get(entity).renderFunction(deltaTime, stage.batch)
    }


    override fun dispose() {
        stage.dispose()

    }

}
