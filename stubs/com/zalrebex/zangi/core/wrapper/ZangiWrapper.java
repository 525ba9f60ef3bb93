/*
 * Stand-in for the native messaging and calling engine, a JNI library that cannot be had here. login signs the user
 * in to the replacement server (stubs.server.ReplacementServer) and starts the engine's thread, which long-polls
 * /engine/events for the user's events and hands each to the registered MessageEventListener as a MessageEvent. Each
 * send, check and group command goes, in the order given, as its JSON in a POST to /engine/<command> in the same
 * session; the server relays it to the addressed user or group and queues the answers a real engine would give.
 * httpRequest posts its JSON to the URL's path on the same server and answers through RequestCallBack.onResponse.
 * Call signalling (invite, ringing, answer, hang-up) goes the same way; the server's call events come back through
 * the CallEventListener. Call media is not rebuilt.
 */
package com.zalrebex.zangi.core.wrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.MessageEventType;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ZangiWrapper {
    private static final String TAG = ZangiWrapper.class.getCanonicalName();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One thread sends every command and request, so they reach the server in the order the app gave them.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ZangiWrapper send");
        t.setDaemon(true);
        return t;
    });

    /**
     * The server and the session cookie of the signed-in user.
     */
    private record Session(String baseUrl, String cookie) {
    }

    private static volatile Session session;
    private static volatile MessageEventListener msgCallBack;
    private static volatile RequestCallBack requestCallBack;
    private static volatile CallEventListener callCallBack;

    private ZangiWrapper() {
    }

    /**
     * Signs the user in to the server at baseUrl (e.g. "http://127.0.0.1:8080") with the credentials of
     * /api/v2/register/wc and starts the engine's thread; a later login replaces the session and ends the earlier
     * thread. Returns whether the server accepted the credentials. The thread ends when the server cannot be reached.
     */
    public static boolean login(String baseUrl, String username, String password) {
        session = null;
        try {
            String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8") + "&android=1";
            HttpURLConnection connection = open(baseUrl + "/api/v2/register/wc", null, form,
                    "application/x-www-form-urlencoded");
            boolean ok = "SUCCESS".equals(MAPPER.readTree(read(connection)).path("status").asText());
            String cookie = connection.getHeaderField("Set-Cookie");
            if (!ok || cookie == null) {
                return false;
            }
            Session signedIn = new Session(baseUrl, cookie.split(";")[0]);
            session = signedIn;
            Thread poller = new Thread(() -> poll(signedIn), "ZangiWrapper events");
            poller.setDaemon(true);
            poller.start();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "login failed: " + e);
            return false;
        }
    }

    /**
     * The signed-in session's cookie as the engine hands it to the app's HTTP client, {"Set-Cookie":"name=value"};
     * "{}" while signed out.
     */
    public static String getSessionHeader() {
        Session current = session;
        return current == null ? "{}" : "{\"Set-Cookie\":\"" + current.cookie() + "\"}";
    }

    public static void setMsgCallBack(MessageEventListener listener) {
        msgCallBack = listener;
    }

    public static void setRequestCallBack(RequestCallBack callBack) {
        requestCallBack = callBack;
    }

    public static void setCallCallBack(CallEventListener listener) {
        callCallBack = listener;
    }

    /**
     * Invites the user (a number) to the call, a call out over the phone network when out is set; false, and nothing
     * sent, when no user is signed in.
     */
    public static boolean sendCallInvite(String callId, String to, boolean video, boolean out) {
        return sendCall("callInvite", callId, to, video, out);
    }

    /**
     * This side rings for the invite.
     */
    public static void sendCallRinging(String callId) {
        sendCall("callRinging", callId, null, false, false);
    }

    public static void sendCallAnswer(String callId) {
        sendCall("callAnswer", callId, null, false, false);
    }

    public static void sendCallHangup(String callId) {
        sendCall("callHangup", callId, null, false, false);
    }

    private static boolean sendCall(String command, String callId, String to, boolean video, boolean out) {
        try {
            ObjectNode json = MAPPER.createObjectNode().put("callId", callId).put("video", video);
            if (out) {
                json.put("out", true);
            }
            if (to != null) {
                json.put("to", to);
            }
            return send(command, MAPPER.writeValueAsString(json));
        } catch (IOException e) {
            Logger.error(TAG, command + " not sent: " + e);
            return false;
        }
    }

    public static void sendMessage(byte[] message) {
        send("message", new String(message, StandardCharsets.UTF_8));
    }

    public static void sendDeliveryMessage(String json) {
        send("delivery", json);
    }

    /**
     * Returns 1 when the receipt was handed to the server, 0 when no user is signed in.
     */
    public static int sendMessageSeen(String json) {
        return send("seen", json) ? 1 : 0;
    }

    /**
     * The answer comes as a CHECK_DELIVERY_RESPONSE event when the addressee has the message, else as a CHECK_STATUS
     * event whose status is 1 when the server has it and 0 when it does not.
     */
    public static void checkMessageStatus(String msgId) {
        try {
            send("check", MAPPER.writeValueAsString(Collections.singletonMap("msgId", msgId)));
        } catch (IOException e) {
            Logger.error(TAG, "check not sent: " + e);
        }
    }

    /**
     * Nothing is held for the app once it has taken an event, so there is nothing to release.
     */
    public static void messageProcessEnd(String msgId) {
    }

    public static void sendTyping(String json, boolean typing) {
        send(typing ? "composing" : "paused", json);
    }

    public static void sendUserStatus(String json) {
        send("status", json);
    }

    public static void requestUserStatus(String json) {
        send("statusRequest", json);
    }

    public static void sendCreateGroup(String json) {
        send("groupCreate", json);
    }

    public static void sendChatGroupINFO(String json) {
        send("groupInfo", json);
    }

    public static void sendInviteMembersToJoinGroup(String json) {
        send("groupInvite", json);
    }

    public static void sendKickMemberFromGroup(String json) {
        send("groupKick", json);
    }

    public static void sendLeaveFromGroup(String json) {
        send("groupLeave", json);
    }

    public static void sendChangeGroupName(String json) {
        send("groupName", json);
    }

    public static void sendChangeGroupAvatar(String json) {
        send("groupAvatar", json);
    }

    /**
     * Posts the JSON to the URL's path (and query) on the signed-in server; the reply, or null when there is none,
     * goes to the RequestCallBack with the id.
     */
    public static void httpRequest(final String id, final String url, final String json) {
        final Session current = session;
        SENDER.execute(() -> {
            String reply = null;
            try {
                if (current != null) {
                    URI uri = URI.create(url);
                    String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                    reply = read(open(current.baseUrl() + path, current.cookie(), json, "application/json"));
                }
            } catch (IOException | IllegalArgumentException e) {
                Logger.error(TAG, "request " + url + " failed: " + e);
            }
            RequestCallBack callBack = requestCallBack;
            if (callBack != null) {
                callBack.onResponse(id, reply);
            }
        });
    }

    /**
     * Queues the command for the sending thread; false, and nothing sent, when no user is signed in.
     */
    private static boolean send(final String command, final String json) {
        final Session current = session;
        if (current == null || json == null) {
            Logger.warn(TAG, command + " not sent: " + (current == null ? "not signed in" : "no payload"));
            return false;
        }
        SENDER.execute(() -> {
            try {
                read(open(current.baseUrl() + "/engine/" + command, current.cookie(), json, "application/json"));
            } catch (IOException e) {
                Logger.error(TAG, command + " not sent: " + e);
            }
        });
        return true;
    }

    /**
     * The engine's thread: takes the user's events from the server, oldest first, while the session is current.
     * Events wait on the server until a listener is registered.
     */
    private static void poll(Session current) {
        try {
            while (session == current) {
                MessageEventListener listener = msgCallBack;
                if (listener == null) {
                    Thread.sleep(100);
                    continue;
                }
                JsonNode reply = MAPPER.readTree(read(open(current.baseUrl() + "/engine/events", current.cookie(),
                        null, null)));
                if (!"SUCCESS".equals(reply.path("status").asText())) {
                    break;
                }
                for (JsonNode event : reply.path("body")) {
                    if ("CALL".equals(event.path("type").asText())) {
                        JsonNode call = event.path("message");
                        CallEventListener calls = callCallBack;
                        try {
                            if (calls != null) {
                                calls.onCallEvent(call.path("callId").asText(), call.path("event").asText(),
                                        call.path("from").asText(null), call.path("video").asBoolean());
                            }
                        } catch (RuntimeException e) {
                            Logger.error(TAG, "call event not handled: " + e);
                        }
                        continue;
                    }
                    String inst = event.path("inst").asText(null);
                    try {
                        listener.onMessageEvent(new MessageEvent(MessageEventType.valueOf(event.path("type").asText()),
                                inst == null ? null : InstMessageType.valueOf(inst), event.path("message").toString()));
                    } catch (RuntimeException e) {
                        Logger.error(TAG, "event not handled: " + e);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            Logger.warn(TAG, "engine stopped: " + e);
        }
    }

    private static HttpURLConnection open(String url, String cookie, String body, String contentType)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        // a poll waits up to 20 s on the server
        connection.setReadTimeout(30000);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
