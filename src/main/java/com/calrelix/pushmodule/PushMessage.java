package com.calrelix.pushmodule;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A message on the push WebSocket, as JSON: type 0 is a command (its params name the device and carry
 * the message), type 1 the response to the command with the same id, type 2 a notice with a reason.
 */
public class PushMessage {
    private static final Gson GSON = new Gson();

    private int type;
    private long id;
    private int reason;
    private Params params;

    public PushMessage(int pType, long pId, Params pParams) {
        this.type = pType;
        this.id = pId;
        this.params = pParams;
    }

    public static PushMessage fromJson(String pJson) {
        try {
            return GSON.fromJson(pJson, PushMessage.class);
        } catch (JsonParseException e) {
            UtilPush.log("PushMessage", "bad push message : " + pJson);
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

        public Params(String pDevice, String pMessage) {
            this.device = pDevice;
            this.message = pMessage;
        }

        public String getDevice() {
            return device;
        }

        public String getMessage() {
            return message;
        }
    }
}
