/*
 * Ashley families that select sets of entities. Each one requires all of the listed component
 * types, so an entity matches only when it carries every one of them.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Family

val RENDERABLE_FAMILY: Family = Family.all(RenderableComponent::class.java).get()
val BODY_FAMILY: Family = Family.all(BodyComponent::class.java).get()
val SPAWN_FAMILY: Family = Family.all(SpawnComponent::class.java).get()
/**
 * Any entity that matches here also matches BODY_FAMILY and DATA_FAMILY.
 */
val PLAYER_FAMILY: Family = Family.all(SocketComponent::class.java, BodyComponent::class.java, DataComponent::class.java).get()
val DATA_FAMILY: Family = Family.all(DataComponent::class.java).get()
val TIMER_FAMILY: Family = Family.all(TimerComponent::class.java).get()
val TERMINAL_FAMILY: Family = Family.all(TimerComponent::class.java, DataComponent::class.java).get()
val GOAL_FAMILY: Family = Family.all(GoalComponent::class.java, DataComponent::class.java).get()
