/*
 * Steps a zero-gravity Box2D world each engine update.
 */
package uk.co.sytevia.transferencevoid.system

import com.badlogic.ashley.core.EntitySystem
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.World

class PhysicsSystem : EntitySystem() {
    /**
     * Bodies at rest are allowed to sleep.
     */
    val world: World = World(Vector2(0f, 0f), true)

    override fun update(deltaTime: Float) {
        world.step(deltaTime, 6, 2)
    }


}
