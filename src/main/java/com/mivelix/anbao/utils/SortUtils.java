package com.mivelix.anbao.utils;

import com.mivelix.anbao.model.CarkDayBean;
import com.mivelix.anbao.model.XFMessage;

import java.util.Comparator;

public class SortUtils {

  //按时间升序排序
  public static class SortByMsgTime implements Comparator<XFMessage> {
      /**
       * Ascending by creation time, so the oldest message comes first.
       */
      @Override
      public int compare(XFMessage msg1, XFMessage msg2) {
          return msg1.getCreatedTime().compareTo(msg2.getCreatedTime());
      }
  }

  /**
   * Points not yet checked come before those with status "Y" or "N"; within each group by check
   * time.
   */
  public static class CheckMsgTime implements Comparator<CarkDayBean> {
    @Override
    public int compare(CarkDayBean cark1, CarkDayBean cark2) {
      boolean done1 = "Y".equals(cark1.getStatus()) || "N".equals(cark1.getStatus());
      boolean done2 = "Y".equals(cark2.getStatus()) || "N".equals(cark2.getStatus());
      if (done1 != done2) {
        return done1 ? 1 : -1;
      }
      return cark1.getFCheckTime().compareTo(cark2.getFCheckTime());
    }
  }
}
