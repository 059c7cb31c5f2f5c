// Sends [button, event] to the game (event 1 = pressed, 2 = released) and shows what the game
// sends back: 1 = notify, 2 = now holds data, 3 = no longer holds data.
var socket = new WebSocket("ws://" + location.host + "/ws");
socket.binaryType = "arraybuffer";

socket.onmessage = function (message) {
    var value = new Uint8Array(message.data)[0];
    if (value === 1 && navigator.vibrate) {
        navigator.vibrate(200);
    } else if (value === 2) {
        document.getElementById("data").textContent = "Holding data";
    } else if (value === 3) {
        document.getElementById("data").textContent = "No data";
    }
};

function send(button, event) {
    if (socket.readyState === WebSocket.OPEN) {
        socket.send(new Uint8Array([button, event]));
    }
}

// Pointer events come from touch and mouse alike.
document.querySelectorAll("button").forEach(function (element) {
    var button = Number(element.dataset.button);
    var pressed = false;
    function press(event) {
        event.preventDefault();
        if (!pressed) { pressed = true; send(button, 1); }
    }
    function release(event) {
        event.preventDefault();
        if (pressed) { pressed = false; send(button, 2); }
    }
    element.addEventListener("pointerdown", press);
    element.addEventListener("pointerup", release);
    element.addEventListener("pointercancel", release);
    element.addEventListener("pointerleave", release);
});
