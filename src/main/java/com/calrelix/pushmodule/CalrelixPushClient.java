/*
 * Turns a WebSocket client's callbacks into Android Handler messages. Open, close, error and pong
 * each post an empty message with a PushConstant code. A text message posts the string as the
 * message object. The handler can be swapped or set to null at any time, and every callback checks
 * for null first, so detaching it silences a client that is being closed.
 */
package com.calrelix.pushmodule;

import android.os.Handler;
import android.os.Message;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

public class CalrelixPushClient extends WebSocketClient {
    /**
     * Receives every event; while it is null, events are dropped.
     */
    private Handler mHandler;

    public CalrelixPushClient(URI serverURI, Handler pHandler) {
        super(serverURI);
        setHandler(pHandler);
    }

    public void setHandler(Handler pHandler) {
        this.mHandler = pHandler;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(PushConstant.MSG_WEBSOCKET_OPEN);
        }
    }

    @Override
    public void onMessage(String message) {
        if (mHandler != null) {
            // Message.obtain takes a pooled Message bound to mHandler and puts the text in obj,
            // which the receiver casts back to String.
            mHandler.sendMessage(Message.obtain(mHandler, PushConstant.MSG_WEBSOCKET_MESSAGE, message));
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(PushConstant.MSG_WEBSOCKET_CLOSE);
        }
    }

    @Override
    public void onError(Exception e) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(PushConstant.MSG_WEBSOCKET_ERROR);
        }
    }

    /** Sends a ping frame with this payload; the server's pong comes back to onWebsocketPong. */
    public void ping(String pPayload) {
        PingFrame frame = new PingFrame();
        frame.setPayload(ByteBuffer.wrap(pPayload.getBytes()));
        sendFrame(frame);
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata framedata) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(PushConstant.MSG_WEBSOCKET_PONG);
        }
    }

    @Override
    public boolean isOpen() {
        // Returns false both when no connection object exists and when it exists but is not open.
        WebSocket conn = getConnection();
        return (conn != null && conn.isOpen());
    }
}
