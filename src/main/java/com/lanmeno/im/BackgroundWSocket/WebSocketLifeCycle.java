/*
 * Owns one WebSocket client connection to a given URI and reconnects it after abnormal closes or
 * errors. The constructor builds the client and connects at once, using a TLS socket factory when
 * the scheme is wss. Client callbacks update the connection and registration flags on
 * IMController.imModelObject and pass state changes and incoming text to the WebSocketListeners.
 * Reconnects run through the runnable r posted on handler. Both failure callbacks check the static
 * handlerIsActive flag before posting, and a successful open or DisconnectWebSocket cancels a
 * pending attempt.
 */
package com.lanmeno.im.BackgroundWSocket;

import android.os.Handler;
import android.util.Log;

import com.lanmeno.im.Controllers.IMController;
import com.lanmeno.im.ListenersInterface.WebSocketListeners;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WebSocketLifeCycle {

    public URI uriWebSocket;
    WebSocketClient mWebSocketClient;
    private WebSocketListeners allListeners;
    /**
     * Created on the constructing thread, so that thread needs a Looper; delayed reconnects run
     * there, not on the client's own thread.
     */
    public Handler handler = new Handler();
    /**
     * Static, so it is shared by every instance: a pending reconnect in one instance stops the
     * others from scheduling until the flag is cleared.
     */
    public static boolean handlerIsActive;
    /**
     * Static copy of the last close code, read by onError; it starts at 0, so an error before any
     * close still schedules a reconnect, while after a normal close (1000) errors do not.
     */
    static int closeCode = 0;




    public WebSocketLifeCycle(WebSocketListeners allListeners, URI uriSocket) {
        this.allListeners = allListeners;
        this.uriWebSocket = uriSocket;

        InitCycleWebSocket(uriWebSocket);
        // The scheme comparison ignores case, so "WSS" also selects TLS.
        ConnectWebSocket(uriWebSocket.getScheme().equalsIgnoreCase("wss"));
    }

    private void InitCycleWebSocket(URI uri) {
        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                // Runs on the client's thread; it marks the connection up and cancels any pending
                // retry, so no second connection is started.
                IMController.imModelObject.setWebSocketConnect(true);
                allListeners.OnWebSocketConnectedListener(true);

                if(handler != null)
                {
                    handler.removeCallbacks(r);
                }
                handlerIsActive = false;
            }

            @Override
            public void onMessage(String responseObject) {
                allListeners.OnReceiveMessageListener(responseObject);
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s + "  " + i +"  " + b);
                // Registration is cleared together with the connection, so after any close the
                // client counts as unregistered until the flag is set again.
                IMController.imModelObject.setWebSocketRegister(false);
                IMController.imModelObject.setWebSocketConnect(false);
                allListeners.OnWebSocketConnectedListener(false);
                // Only abnormal codes retry: for example, 1006 schedules r in 3 seconds, while the
                // 1000 produced by DisconnectWebSocket schedules nothing.
                if(i != CloseFrame.NORMAL && !handlerIsActive) {
                    handler.postDelayed(r, 3000);
                    handlerIsActive = true;
                }
                // Kept for the check in onError.
                closeCode = i;
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
                IMController.imModelObject.setWebSocketRegister(false);
                IMController.imModelObject.setWebSocketConnect(false);
                allListeners.OnWebSocketConnectedListener(false);
                // Uses a longer 5-second delay; if onClose already scheduled r, the flag stops a
                // second post.
                if(!handlerIsActive && closeCode != CloseFrame.NORMAL) {
                    handler.postDelayed(r, 5000);
                    handlerIsActive = true;
                }
            }
        };
    }    private void ConnectWebSocket(boolean isSecure) {
        if(mWebSocketClient != null){

            if (isSecure == true) {
                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    // Passing null for key managers, trust managers and random source makes the
                    // context use the platform defaults.
                    sslContext.init(null, null, null);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
                mWebSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
            }
            mWebSocketClient.getReadyState();
            // connect() starts the client's own thread and returns without waiting; the result
            // arrives later through onOpen, onClose or onError.
            mWebSocketClient.connect();
        }
    }

    // Reconnect attempt scheduled after a close or error
    public Runnable r = new Runnable() {
        @Override
        public void run() {
            // A new client is built for every attempt because a client instance can only be
            // connected once. The flag is cleared first, so a quick refusal schedules the next try.
            handlerIsActive = false;
            InitCycleWebSocket(uriWebSocket);
            ConnectWebSocket(uriWebSocket.getScheme().equalsIgnoreCase("wss"));
        }
    };




    public void SendMessageObjectToServer(JSONObject messageObject) {

        // only while open
        if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
        {
            // The JSON object is sent as one text frame.
            mWebSocketClient.send(messageObject.toString());
        }

    }

    /**
     * close() requests a normal closure, so onClose receives 1000 and no reconnect is scheduled.
     * Only an open socket is closed; SendMessageObjectToServer likewise drops messages while not open.
     * A pending reconnect is cancelled and its flag cleared, so it neither reopens this connection
     * nor keeps the next one from scheduling its own.
     */
    public void DisconnectWebSocket() {
        handler.removeCallbacks(r);
        handlerIsActive = false;
        if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
        {
            mWebSocketClient.close();
        }
    }

}
