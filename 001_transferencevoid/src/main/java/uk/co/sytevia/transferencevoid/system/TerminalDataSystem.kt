package uk.co.sytevia.transferencevoid.system

import com.badlogic.ashley.core.Entity
import com.badlogic.ashley.systems.IteratingSystem
import uk.co.sytevia.transferencevoid.component.DATA
import uk.co.sytevia.transferencevoid.component.TERMINAL_FAMILY
import uk.co.sytevia.transferencevoid.component.TIMER

/**
 * Priority -1 runs before default-priority systems such as TimerSystem, so an expiry is handled on
 * the following frame.
 */
class TerminalDataSystem : IteratingSystem(TERMINAL_FAMILY, -1) {
    override fun processEntity(entity: Entity, deltaTime: Float) {
        // The <= test catches overshoot below zero; the reset to 2 discards it.
        val timer = TIMER.get(entity)
        // When the timer runs out, the terminal emits data and restarts its timer
        if (timer.timeRemaining <= 0f) {
            DATA.get(entity).data = 1
            timer.timeRemaining = 2f
        }
    }
}
