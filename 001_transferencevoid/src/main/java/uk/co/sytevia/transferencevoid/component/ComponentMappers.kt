/*
 * Shared top-level ComponentMapper instances, one for each component type, that give typed
 * component lookup on Ashley entities. Each is created once and reused by every caller.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.ComponentMapper

/**
 * get(entity) returns null when the entity lacks the component, so callers that do not filter by a
 * matching family must check for null.
 */
val RENDERABLE: ComponentMapper<RenderableComponent> = ComponentMapper.getFor(RenderableComponent::class.java)
val BODY: ComponentMapper<BodyComponent> = ComponentMapper.getFor(BodyComponent::class.java)
val SPEED: ComponentMapper<SpeedComponent> = ComponentMapper.getFor(SpeedComponent::class.java)
val SPAWN: ComponentMapper<SpawnComponent> = ComponentMapper.getFor(SpawnComponent::class.java)
val RAY: ComponentMapper<RayComponent> = ComponentMapper.getFor(RayComponent::class.java)
val DATA: ComponentMapper<DataComponent> = ComponentMapper.getFor(DataComponent::class.java)
val SOCKET: ComponentMapper<SocketComponent> = ComponentMapper.getFor(SocketComponent::class.java)
val TIMER: ComponentMapper<TimerComponent> = ComponentMapper.getFor(TimerComponent::class.java)
val GOAL: ComponentMapper<GoalComponent> = ComponentMapper.getFor(GoalComponent::class.java)
