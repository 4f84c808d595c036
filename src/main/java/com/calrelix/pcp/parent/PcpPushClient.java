/*
 * Wraps a WebSocket connection to the push server and turns its events into messages on the
 * Handler the caller gives. It uses PcpService's MSG_WEBSOCKET_* codes for open, message, close,
 * error and pong. Incoming text is forwarded only when the build flavor contains one of two
 * channel names, and for the INTERNET channel only while Util.getWebState is not WEB_LOGOUT. ping
 * sends a ping frame, and the server's reply comes back as a pong message.
 */
package com.calrelix.pcp.parent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrelix.pcp.EndPoint;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

public class PcpPushClient extends WebSocketClient {
    private static final String TAG = "PcpPushClient";

    /**
     * May be null; each callback checks it first and then does nothing.
     */
    private Handler mHandler;
    private Context mContext;

    public PcpPushClient(Context context, URI serverURI, Handler handler) {
        super(serverURI);
        mHandler = handler;
        mContext = context;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        if (mHandler != null) {
            // connect success
            mHandler.sendEmptyMessage(PcpService.MSG_WEBSOCKET_OPEN);
        }
    }

    @Override
    public void onMessage(String message) {
        // deliver the push message
        if (mHandler != null && BuildConfig.FLAVOR.contains(EndPoint.ChannelID.CMCC.toString())) {
            // The raw text goes in Message.obj; if the flavor contains neither channel name, every
            // message is dropped.
            mHandler.sendMessage(Message.obtain(mHandler,
                    PcpService.MSG_WEBSOCKET_MESSAGE, message));
        } else if (mHandler != null && Util.getWebState(mContext) != Util.WEB_LOGOUT &&
                BuildConfig.FLAVOR.contains(EndPoint.ChannelID.INTERNET.toString())) {
            // Checked on each message, so once the web state is WEB_LOGOUT pushes are dropped
            // while the socket stays open.
            mHandler.sendMessage(Message.obtain(mHandler,
                    PcpService.MSG_WEBSOCKET_MESSAGE, message));
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e("ERROR", "push client onCLose ..: code:" + code + ",reason:" + reason  + ",remote:" + remote);

        if (mHandler != null) {
            // connect closed
            mHandler.sendEmptyMessage(PcpService.MSG_WEBSOCKET_CLOSE);
        }

    }

    @Override
    public void onError(Exception ex) {
        Log.e("ERROR", "push client onError .");
        ex.printStackTrace();
        // When onError is invoked, onClose will also be invoked.
        if (mHandler != null) {
            // connect error
            mHandler.sendEmptyMessage(PcpService.MSG_WEBSOCKET_ERROR);
        }

    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        if (mHandler != null) {
            // connection check ok
            mHandler.sendEmptyMessage(PcpService.MSG_WEBSOCKET_PONG);
        }
    }

    /**
     * Sends a ping frame carrying the text; the server's pong arrives in onWebsocketPong.
     */
    public void ping(String data) {
        // A null data throws NullPointerException before anything is sent.
        PingFrame frame = new PingFrame();
        // The payload is the text's UTF-8 bytes; the WebSocket standard limits control frames such
        // as ping to 125 bytes of payload.
        frame.setPayload(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
        sendFrame(frame);
    }

    @Override
    public boolean isOpen() {
        // Asks the underlying connection directly; before a connection object exists this reports
        // closed instead of failing.
        WebSocket conn = this.getConnection();
        if (conn == null) {
            return false;
        } else {
            return conn.isOpen();
        }
    }
}
