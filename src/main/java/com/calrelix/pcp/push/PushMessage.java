package com.calrelix.pcp.push;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A message on the push WebSocket, as JSON: type 0 is a command (its params name the device and
 * carry the message), type 1 the response to the command with the same id, type 2 a notice with a
 * reason.
 */
public class PushMessage {
    private static final Gson GSON = new Gson();

    private int type;
    private long id;
    private int reason;
    private Params params;

    public PushMessage(int type, long id, Params params) {
        this.type = type;
        this.id = id;
        this.params = params;
    }

    /**
     * Null when the text is not a push message.
     */
    public static PushMessage fromJson(String json) {
        try {
            return GSON.fromJson(json, PushMessage.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public int getReason() {
        return reason;
    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        private String device;
        private String message;

        public Params(String device, String message) {
            this.device = device;
            this.message = message;
        }

        public String getDevice() {
            return device;
        }

        public String getMessage() {
            return message;
        }
    }
}
