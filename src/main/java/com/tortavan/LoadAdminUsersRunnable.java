package com.tortavan;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class LoadAdminUsersRunnable implements Runnable {
  public final MainActivity activity;

  public final String text1;

  public final String text2;

  public final String text3;

  public final boolean enabled;

  public final LinearLayout layout;

  public final TextView view;

  public final String text4;

  public final String text5;

  public LoadAdminUsersRunnable(MainActivity activity, String text1, String text2, String text3, boolean enabled, LinearLayout layout, TextView view, String text4, String text5) {
    this.activity = activity;
    this.text1 = text1;
    this.text2 = text2;
    this.text3 = text3;
    this.enabled = enabled;
    this.layout = layout;
    this.view = view;
    this.text4 = text4;
    this.text5 = text5;
  }

  @Override()
  public final void run() {
    // Forwards all captured values to the activity, in the same order as the constructor.
    activity._lambda$loadAdminUsers$91$com_tortavan_MainActivity(text1, text2, text3, enabled, layout, view, text4, text5);
  }
}
