/*
 * Receives FCM events. A new token is uploaded to the server only when an account token is stored.
 * Incoming data messages are dispatched on their "type" field. Chat messages raise the room's
 * unread count and, unless the chat screen is open or the mode is silent, post one notification
 * that each new chat push replaces. Room updates are passed straight to MainActivity.
 */
package com.tortavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/** Приёмник FCM-сообщений: загрузка/обновление токена и обработка входящих payload. */
public class TortaVanMessagingService extends FirebaseMessagingService {

    /**
     * Serves as both the notification id and the PendingIntent request code, so a new chat push
     * replaces the previous notification instead of adding another.
     */
    private static final int CHAT_NOTIF_ID = 2001;
    static final String CHANNEL_CHAT_SOUND  = "chat_sound";
    static final String CHANNEL_CHAT_VIBRATE = "chat_vibrate";

    @Override
    public void onNewToken(String token) {
        AppSettings st = new AppSettings(this);
        // Without an account token the upload is skipped.
        if (st.accountToken().isEmpty()) return;
        JSONObject body = new JSONObject();
        try { body.put("token", token); } catch (Exception ignored) {}
        ApiClient.put(this, "/users/me/fcm-token", body, (res, err) -> {
            if (err != null) Log.w("FCM", "token upload failed: " + err);
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        String type = msg.getData().get("type");
        if (type == null) return;
        switch (type) {
            case "new_chat_msg": handleChatMessage(msg);     break;
            case "room_update":  handleRoomUpdate(msg);      break;
            default:             Log.w("FCM", "неизвестный тип push: " + type); break;
        }
    }

    private void handleChatMessage(RemoteMessage msg) {
        String roomId = msg.getData().get("roomId");
        if (roomId == null) return;
        // This check comes before the counter, so messages that arrive while the chat is open are
        // not counted as unread.
        if (MainActivity.chatOpen) return; // чат открыт — уведомление не нужно
        AppSettings st = new AppSettings(this);
        String roomName = st.cachedRoomName(roomId);
        int cur = st.unreadChatCount(roomId);
        st.setUnreadChatCount(roomId, cur + 1);
        // Mode 1 uses the vibrate-only channel and mode 2 posts nothing, though the count has
        // already been raised; any other value uses the sound channel.
        int mode = st.chatNotifMode();
        if (mode == 2) return; // silent
        NotificationManager nm = getSystemService(NotificationManager.class);
        String channelId = mode == 1 ? CHANNEL_CHAT_VIBRATE : CHANNEL_CHAT_SOUND;
        // Creating a channel that already exists keeps the user's chosen settings, so this runs
        // before every notify to make sure both channels are present.
        ensureChatChannels(nm);
        Intent intent = new Intent(this, MainActivity.class);
        // With SINGLE_TOP, an instance already at the top receives this intent through onNewIntent
        // instead of a new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_chat_room_id", roomId);
        // Its own request code keeps this PendingIntent apart from the tracking notification's
        // (code 0, same Activity). FLAG_UPDATE_CURRENT overwrites its extras, so a tap opens the
        // room of the latest push.
        PendingIntent pi = PendingIntent.getActivity(this, CHAT_NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The title falls back to a generic room word when no name is cached.
        nm.notify(CHAT_NOTIF_ID, new Notification.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Новое сообщение · " + (roomName.isEmpty() ? "комната" : roomName))
                .setContentText("Откройте чат, чтобы прочитать")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build());
    }

    /** Передаёт в MainActivity push об обновлении комнаты. */
    private void handleRoomUpdate(RemoteMessage msg) {
        String roomId = msg.getData().get("roomId");
        if (roomId == null) return;
        MainActivity.notifyRoomUpdatePush(roomId);
    }

    /**
     * Both channels use high importance. The sound channel keeps the default sound, and the
     * vibrate channel drops sound through setSound(null, null).
     */
    static void ensureChatChannels(NotificationManager nm) {
        NotificationChannel soundCh = new NotificationChannel(CHANNEL_CHAT_SOUND,
                "Чат комнаты (звук + вибрация)", NotificationManager.IMPORTANCE_HIGH);
        soundCh.enableVibration(true);
        nm.createNotificationChannel(soundCh);

        NotificationChannel vibrateCh = new NotificationChannel(CHANNEL_CHAT_VIBRATE,
                "Чат комнаты (вибрация)", NotificationManager.IMPORTANCE_HIGH);
        vibrateCh.enableVibration(true);
        vibrateCh.setSound(null, null);
        nm.createNotificationChannel(vibrateCh);
    }
}
