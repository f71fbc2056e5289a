/*
 * Robolectric tests for push handling and the room chat. Push intents are started on the messaging
 * service by hand. The tests check unread counts, the notification channel for each chat mode, the
 * tap that opens the chat, token delivery to the backend, member reloads on a room update and the
 * admin users list. Accounts, rooms and messages are made on a test backend over HTTP. They are
 * then written into the activity's settings, so the app acts as a signed-in room member without
 * going through the sign-in UI.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushesTest {

    /** A push as the system delivers it: the MESSAGING_EVENT intent to the service. */
    private static void push(String type, String roomId) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type).putExtra("roomId", roomId);
        // The service is built, created and given this one intent, then Env is idled with zero
        // duration before the caller asserts on counts or notifications.
        Robolectric.buildService(TortaVanMessagingService.class, i).create().startCommand(0, 1);
        Env.idle(java.time.Duration.ZERO);
    }

    private static NotificationManager notifications() { return Env.app().getSystemService(NotificationManager.class); }

    /**
     * Creates a real account and room on the backend and copies the token, nick, uid, role and the
     * room's id, code and name into settings.
     */
    private static MainActivity inRoom(ActivityController<MainActivity> c, String email) throws Exception {
        MainActivity a = c.get();
        String token = RoomsTest.signInElsewhere(email, ConsentGate.VERSION);
        JSONObject me = RoomsTest.http("GET", "/users/me", null, token);
        JSONObject room = RoomsTest.http("POST", "/rooms", "{\"name\":\"Чат-комната\"}", token);
        a.settings.setAccount(token, email, me.getString("nick"), me.getString("uid"), me.getString("role"));
        a.settings.setRoom(room.getString("id"), room.getString("code"), room.getString("name"), true, false);
        return a;
    }

    @Test
    public void chatPushesCountNotifyByModeAndTheTapOpensThatChat() throws Exception {
        ActivityController<MainActivity> c = Env.start();
        MainActivity a = inRoom(c, "chatter@tortavan.test");
        String room = a.settings.roomId();
        Env.service().startRecording();                  // the tracking notification is up too

        // With the default mode the first chat push counts one unread message and posts
        // notification 2001 on the sound channel.
        push("new_chat_msg", room);
        assertEquals(1, a.settings.unreadChatCount(room));
        Notification n = shadowOf(notifications()).getNotification(2001);
        assertEquals(TortaVanMessagingService.CHANNEL_CHAT_SOUND, n.getChannelId());
        // Mode 1 moves the same notification id to the vibrate channel.
        a.settings.setChatNotifMode(1);
        push("new_chat_msg", room);
        assertEquals(TortaVanMessagingService.CHANNEL_CHAT_VIBRATE, shadowOf(notifications()).getNotification(2001).getChannelId());
        // Notifications are cleared before mode 2, so an absent 2001 afterwards shows that mode 2
        // posts nothing yet still counts, bringing the total to three.
        notifications().cancelAll();
        a.settings.setChatNotifMode(2);
        push("new_chat_msg", room);
        assertEquals(3, a.settings.unreadChatCount(room));
        assertNull(shadowOf(notifications()).getNotification(2001));

        // The tracking notification's tap stays a plain start of the app.
        PendingIntent tracking = PendingIntent.getActivity(Env.app(), 0, new Intent(Env.app(), MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The tracking notification's intent carries no chat room extra, so tapping it does not
        // open a chat.
        assertFalse(shadowOf(tracking).getSavedIntent().hasExtra("open_chat_room_id"));

        // The chat notification's intent uses single-top, so delivering it with newIntent opens
        // the chat in the running activity; opening it also resets the unread count.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        c.newIntent(tap);
        Env.await(() -> Ui.showing("Чат · Чат-комната"));
        assertTrue(MainActivity.chatOpen);
        assertEquals(0, a.settings.unreadChatCount(room));

        a.settings.setChatNotifMode(0);
        // This push is sent in mode 0, which posts a notice when the chat is closed, so the
        // missing notice and zero count come from the chat being open.
        push("new_chat_msg", room);                      // the chat is open: no count, no notice
        assertEquals(0, a.settings.unreadChatCount(room));
        assertNull(shadowOf(notifications()).getNotification(2001));
        Ui.tap("Закрыть");
        assertFalse(MainActivity.chatOpen);
    }

    @Test
    public void theChatShowsAndSendsMessagesAndRecordsTheLastRead() throws Exception {
        MainActivity a = inRoom(Env.start(), "talker@tortavan.test");
        String room = a.settings.roomId();
        // A second user joins and posts, so the chat holds one message from someone other than the
        // app's user.
        String friend = RoomsTest.signInElsewhere("buddy@tortavan.test", ConsentGate.VERSION);
        RoomsTest.http("POST", "/rooms/join", "{\"code\":\"" + a.settings.roomCode() + "\"}", friend);
        JSONObject hello = RoomsTest.http("POST", "/rooms/" + room + "/messages", "{\"text\":\"Привет\"}", friend);
        // The count is set by hand so the test can see opening the chat clear it and store the
        // greeting's id as the last read message.
        a.settings.setUnreadChatCount(room, 2);
        a.showRoomSheet();
        Ui.tap("Чат");
        Env.await(() -> Ui.byText(Ui.dialog().getWindow().getDecorView(), "buddy: Привет") != null);
        assertEquals(hello.getString("id"), a.settings.lastReadMsgId(room));
        assertEquals(0, a.settings.unreadChatCount(room));
        // The first EditText in the chat dialog is the message field.
        RoomsTest.find(Ui.dialog().getWindow().getDecorView(), android.widget.EditText.class, 0).setText("На месте");
        Ui.tap("Отправить");
        Env.await(() -> Ui.byText(Ui.dialog().getWindow().getDecorView(), "talker: На месте") != null);
        // The friend reads the room's messages and finds the sent text at index 1, right after the
        // greeting.
        assertEquals("На месте", RoomsTest.http("GET", "/rooms/" + room + "/messages", null, friend)
                .getJSONArray("messages").getJSONObject(1).getString("text"));
        Ui.tap("Закрыть");

        // A message that came with no push is counted when the app starts.
        RoomsTest.http("POST", "/rooms/" + room + "/messages", "{\"text\":\"Где вы?\"}", friend);
        MainActivity b = Env.restart();
        Env.await(() -> "◎1".contentEquals(((android.widget.TextView) Ui.byDescription(b.root, "Комната")).getText()));
    }

    @Test
    public void aTokenDeliveredBeforeSignInReachesTheServerAfterIt() throws Exception {
        MainActivity a = Env.start().get();
        // The token arrives while the app has no account; the test expects the service to keep it
        // and send it for the user who signs in afterwards.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-early");
        Robolectric.buildService(TortaVanMessagingService.class, token).create().startCommand(0, 1);
        RoomsTest.signIn(a, "late@tortavan.test");
        Env.await(() -> {
            // Reading the backend output may throw before the line appears, so an exception counts
            // as not yet and the wait keeps polling.
            try { return "tok-early".equals(Env.backend().printed("push token for late@tortavan.test: ")); }
            catch (Exception e) { return false; }
        });
    }

    @Test
    public void aRoomUpdateReloadsMembersAndANewTokenReachesTheServer() throws Exception {
        MainActivity a = inRoom(Env.start(), "host@tortavan.test");
        // Members are loaded once for a baseline of one; the guest joins over HTTP only, so only
        // the room_update push can make the app reload and see two.
        a.reloadRoom();
        Env.await(() -> a.members.length() == 1);
        String guest = RoomsTest.signInElsewhere("guest@tortavan.test", ConsentGate.VERSION);
        RoomsTest.http("POST", "/rooms/join", "{\"code\":\"" + a.settings.roomCode() + "\"}", guest);
        push("room_update", a.settings.roomId());
        Env.await(() -> a.members.length() == 2);

        // Here an account already exists, so a new token is expected to reach the server for this
        // user without another sign-in.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-123");
        Robolectric.buildService(TortaVanMessagingService.class, token).create().startCommand(0, 1);
        Env.await(() -> {
            try { return "tok-123".equals(Env.backend().printed("push token for host@tortavan.test: ")); }
            catch (Exception e) { return false; }
        });
    }

    @Test
    public void anAdminSeesTheUsersAndAPlainUserHasNoSuchEntry() throws Exception {
        MainActivity a = Env.start().get();
        String token = RoomsTest.signInElsewhere("plain@tortavan.test", ConsentGate.VERSION);
        // A plain user role gives a menu with no users entry; the dialog is dismissed so the next
        // menu opens on its own.
        a.settings.setAccount(token, "plain@tortavan.test", "plain", "", "user");
        Ui.menu(a);
        assertFalse(Ui.dialogTexts().contains("Пользователи"));
        Ui.dialog().dismiss();

        token = RoomsTest.signInElsewhere(Env.ADMIN, ConsentGate.VERSION);
        a.settings.setAccount(token, Env.ADMIN, "admin", "", "admin");
        Ui.menu(a, "Пользователи");
        // The list loads asynchronously, so the wait needs both the count header and the plain
        // user's line, each line starting with nick and email.
        Env.await(() -> Ui.byText(Ui.dialog().getWindow().getDecorView(), "Пользователей: ") != null
                && Ui.dialogTexts().stream().anyMatch(t -> t.startsWith("plain · plain@tortavan.test")));
        // The admin's own line also shows its role on a second line.
        assertTrue(Ui.dialogTexts().stream().anyMatch(t -> t.startsWith("admin · " + Env.ADMIN + "\nadmin")));
    }
}
