package com.calrelix.pcp.push;

import com.calrelix.pcp.parent.Configuration;
import com.calrelix.pushmodule.PushMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the messages the service sends to the push server and keeps the commands sent until the
 * server answers them (a type 1 message with the same id).
 */
public class PushMessageManager {
    private static PushMessageManager sInstance;

    private final Map<Long, PushMessage> mSentMessages = new LinkedHashMap<>();

    public static synchronized PushMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushMessageManager();
        }
        return sInstance;
    }

    public synchronized void addSentMessage(PushMessage message) {
        mSentMessages.put(message.getId(), message);
    }

    public synchronized void removeSentMessage(long id) {
        mSentMessages.remove(id);
    }

    public synchronized void clearAllSentMessage() {
        mSentMessages.clear();
    }

    /**
     * The answer to the command with this id.
     */
    public static PushMessage createResponseMessage(long id) {
        return new PushMessage(1, id, null);
    }

    /**
     * The handshake: the connect command, telling the server which device and account this
     * connection is.
     */
    public static PushMessage genShakeHandMessage() {
        return new PushMessage(0, PushConstant.MESSAGE_ID_CONNECT,
                new PushMessage.Params(Configuration.getUniqueId(), null));
    }
}
