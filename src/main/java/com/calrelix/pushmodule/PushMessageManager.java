package com.calrelix.pushmodule;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the messages the app sends to the push server and keeps the commands sent until the server
 * answers them (a type 1 message with the same id).
 */
public class PushMessageManager {
    private static PushMessageManager sInstance;

    private final Map<Long, PushMessage> mSentMessages = new LinkedHashMap<Long, PushMessage>();

    public static synchronized PushMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushMessageManager();
        }
        return sInstance;
    }

    public synchronized void addSentMessage(PushMessage pMessage) {
        mSentMessages.put(pMessage.getId(), pMessage);
    }

    public synchronized void removeSentMessage(long pId) {
        mSentMessages.remove(pId);
    }

    /** The answer to the command with this id. */
    public static PushMessage createResponseMessage(long pId) {
        return new PushMessage(1, pId, null);
    }

    /** The handshake: the connect command, telling the server which device this connection is. */
    public static PushMessage genShakeHandMessage(Context pContext) {
        return new PushMessage(0, PushConstant.MESSAGE_ID_CONNECT,
                new PushMessage.Params(UtilPush.getDeviceUuid(pContext), null));
    }
}
