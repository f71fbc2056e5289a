/*
 * Holds one user's admin-list fields, fixed at construction, and when run hands all of them, with
 * the target list and counter views, to MainActivity.addAdminUserRow. Each instance therefore adds
 * exactly one row.
 */
package com.tortavan;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class LoadAdminUsersRunnable implements Runnable {
  public final MainActivity activity;

  public final String nick;

  public final String email;

  public final String role;

  public final boolean enabled;

  public final LinearLayout list;

  public final TextView counter;

  public final String uid;

  public final String created;

  public LoadAdminUsersRunnable(MainActivity activity, String nick, String email, String role, boolean enabled, LinearLayout list, TextView counter, String uid, String created) {
    this.activity = activity;
    this.nick = nick;
    this.email = email;
    this.role = role;
    this.enabled = enabled;
    this.list = list;
    this.counter = counter;
    this.uid = uid;
    this.created = created;
  }

  @Override
  public final void run() {
    // Runs on whatever thread executes this Runnable.
    activity.addAdminUserRow(nick, email, role, enabled, list, counter, uid, created);
  }
}
