/*
 * Decrements every timed entity's timer by the frame delta on each update. Only timers on
 * non-terminal entities end the game: at -4 or below, the screen switches to an end screen
 * carrying the first goal entity's data.
 */
package uk.co.sytevia.transferencevoid.system

import com.badlogic.ashley.core.Entity
import com.badlogic.ashley.systems.IteratingSystem
import uk.co.sytevia.transferencevoid.TransferenceVoid
import uk.co.sytevia.transferencevoid.component.DATA
import uk.co.sytevia.transferencevoid.component.GOAL_FAMILY
import uk.co.sytevia.transferencevoid.component.TERMINAL_FAMILY
import uk.co.sytevia.transferencevoid.component.TIMER
import uk.co.sytevia.transferencevoid.component.TIMER_FAMILY
import uk.co.sytevia.transferencevoid.screen.EndScreen

class TimerSystem : IteratingSystem(TIMER_FAMILY) {
    override fun processEntity(entity: Entity, deltaTime: Float) {
        val timer = TIMER.get(entity)
        timer.timeRemaining -= deltaTime
        // A non-terminal timer running past the limit ends the game with the goal's data
        if (!TERMINAL_FAMILY.matches(entity)) {
            if (timer.timeRemaining <= -4f) {
                // Needs at least one goal entity, and repeats every frame while the timer stays at
                // or below -4.
                TransferenceVoid.setScreen(EndScreen(DATA.get(engine.getEntitiesFor(GOAL_FAMILY).first()).data))
            }
        }
    }
}
