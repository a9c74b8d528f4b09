/*
 * Callbacks for web socket events: the register response, raw incoming message text and changes in
 * connection state.
 */
package com.lanmeno.im.ListenersInterface;

public interface WebSocketListeners {

    void OnClientRegisterListener(final String ClientResponse);

    void OnReceiveMessageListener(final String MessageReceive);

    void OnWebSocketConnectedListener(boolean webSocketConnected);
}
