/*
 * Ashley component holding a mutable float of time remaining.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component

class TimerComponent(var timeRemaining: Float) : Component
