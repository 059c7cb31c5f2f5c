/*
 * Ashley component that links an entity to its controller web socket.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component
import uk.co.sytevia.transferencevoid.controller.ControllerWebSocket

class SocketComponent(val socket: ControllerWebSocket) : Component
