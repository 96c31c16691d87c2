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
   * Orders by check time, except that cark1 always sorts first when cark2 has status "Y" or "N",
   * whatever their times.
   */
  public static class CheckMsgTime implements Comparator<CarkDayBean> {
    @Override
    public int compare(CarkDayBean cark1, CarkDayBean cark2) {
      if (cark2.getStatus() != null && (cark2.getStatus().equals("Y") || cark2.getStatus().equals("N"))) {
        return -1;
      }
      return cark1.getFCheckTime().compareTo(cark2.getFCheckTime());
    }
  }
}
