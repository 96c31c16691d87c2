/*
 * Maps a linphone registration state to a status LED icon and a status label. It also picks, from
 * the core's current calls, the one whose remote address matches a fixed pattern, and reads a
 * number from that address. getCall and getNumber repeat the same match test and scan order, so a
 * change to one should go into the other.
 */
package com.mivelix.anbao.utils;

import android.content.Context;

import com.mivelix.anbao.R;
import com.mivelix.anbao.data.SysInfo;

import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.linphone.mediastream.Log;

public class SipUtils {

  /**
   * Ok, Progress and Failed each get their own icon; every other state, null included, falls to
   * the disconnected icon, since the == tests cannot throw on null.
   */
  public static int getStatusIconResource(RegistrationState state) {
    try {
      if (state == RegistrationState.Ok) {
        return R.mipmap.led_connected;
      } else if (state == RegistrationState.Progress) {
        return R.mipmap.led_inprogress;
      } else if (state == RegistrationState.Failed) {
        return R.mipmap.led_error;
      } else {
        return R.mipmap.led_disconnected;
      }
    } catch (Exception e) {
      Log.e(e);
      return R.mipmap.led_disconnected;
    }
  }

  /**
   * Uses the same four-way split as getStatusIconResource so icon and text agree; the context is
   * read in the catch branch too, so it must not be null.
   */
  public static String getStatusIconText(Context context, RegistrationState state) {
    try {
      if (state == RegistrationState.Ok) {
        return context.getString(R.string.status_connected);
      } else if (state == RegistrationState.Progress) {
        return context.getString(R.string.status_in_progress);
      } else if (state == RegistrationState.Failed) {
        return context.getString(R.string.status_error);
      } else {
        return context.getString(R.string.status_not_connected);
      }
    } catch (Exception e) {
      Log.e(e);
      return context.getString(R.string.status_not_connected);
    }
  }

  /**
   * Walks the calls array from the last index down, so when several calls match, the one at the
   * highest index is returned.
   */
  public static Call getCall() {
    if (SysInfo.core.getCore() != null && SysInfo.core.getCore().getCalls() != null &&
        SysInfo.core.getCore().getCalls().length > 0) {
        for (int i = SysInfo.core.getCore().getCalls().length -1; i >= 0; i--) {
          // A call matches when its address contains PTT in any case, or when the three characters
          // after sip: contain 800; for sip:800123@host, indexOf gives 0 and substring(4, 7) is
          // 800.
          if (SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().toUpperCase().contains("PTT") ||
              SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().substring(SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().indexOf("sip:") +4, SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().indexOf("sip:") +7).contains("800")) {
            return SysInfo.core.getCore().getCalls()[i];
          }
        }
    }
    return null;
  }

  public static String getNumber() {
    if (SysInfo.core.getCore() != null && SysInfo.core.getCore().getCalls() != null &&
        SysInfo.core.getCore().getCalls().length > 0) {
      for (int i = SysInfo.core.getCore().getCalls().length -1; i >= 0; i--) {
        if (SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().toUpperCase().contains("PTT") ||
            SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().substring(SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().indexOf("sip:") +4, SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().indexOf("sip:") +7).contains("800")) {
          // For a PTT match the result is the upper-cased text between PTT and @, so sip:ptt5@host
          // gives 5; otherwise it is the five characters after sip:, so sip:800123@host gives
          // 80012.
          return SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().toUpperCase().contains("PTT") ? SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().toUpperCase().substring(SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().toUpperCase().indexOf("PTT") + 3, SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().toUpperCase().indexOf("@")) :SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().substring(SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().indexOf("sip:") + 4, SysInfo.core.getCore().getCalls()[i].getRemoteAddress().asString().indexOf("sip:") +9);
        }
      }
    }
    return null;
  }

}
