/*
 * Handles the push-to-talk key broadcasts of one handset family. A key-down asks the server for
 * the floor of the user's talk group, and a key-up gives it back. Both paths first read the group
 * number from SipUtils and skip the server call when it is null. While the key is held, a
 * one-second ticker counts up and releases the floor on its own after 60 ticks. A key-up cancels
 * the ticker. The SOS actions are not added to the filter here; RecordOperationUtils compares
 * actions against them.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.utils.SipUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class EbangReceiver extends BaseReceiver {
    public static final String RUNBO_PTT_KEY_DOWN = "com.runbo.ptt.key.down";

    // 按键起来
    public static final String RUNBO_PTT_KEY_UP = "com.runbo.ptt.key.up";

    public static final String RUNBO_POC_KEY_DOWN = "com.runbo.poc.key.down";

    // 按键起来
    public static final String RUNBO_POC_KEY_UP = "com.runbo.poc.key.up";
    // 直接松手，没有按下键盘， dimts
    public static final String RUNBO_PTT_SQ_END = "com.runbo.ptt.sq.end";

    // 直接在键盘上点击dimts
    public static final String RUNBO_PTT_SQ_START = "com.runbo.ptt.sq.start";

    // sos 开启
    public static final String RUNBO_SOS_KEY_DOWN = "com.runbo.sos.key.down";

    // sos结束
    public static final String RUNBO_SOS_KEY_UP = "com.runbo.sos.key.up";

    public static final String RUNBO_POC_DOWN = "com.android.poc.key.down";

    public static final String RUNBO_POC_UP = "com.android.poc.key.up";

    /**
     * Kept only for the toast shown on a key-up without a talk group.
     */
    private Context mContext;
    /**
     * Seconds elapsed in the current hold. It is reset to 0 at every key-down.
     */
    private int timeNumber = 0;
    private Handler playHandler = new Handler();
    /**
     * The ticker currently posted, or null when none is pending. endTime uses it to remove the
     * ticker from the handler.
     */
    private Runnable playRunnable;
    /**
     * Talk-group number taken at key-down and sent with both the request and the release. Key-up
     * sets it back to null.
     */
    private String number = null;
    private Call<ResponseBody> call;
    private GroupPresenter groupPresenter;

    public EbangReceiver(Context context) {
        mContext = context;
        registerReceiver(context);
    }

    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RUNBO_POC_DOWN);
        filter.addAction(RUNBO_POC_UP);
        filter.addAction(RUNBO_POC_KEY_DOWN);
        filter.addAction(RUNBO_POC_KEY_UP);
        filter.addAction(RUNBO_PTT_KEY_DOWN);
        filter.addAction(RUNBO_PTT_KEY_UP);
        filter.addAction(RUNBO_PTT_SQ_START);
        filter.addAction(RUNBO_PTT_SQ_END);
        // Priority 40 places this receiver among other receivers of the same ordered broadcast;
        // receivers with a higher priority run first.
        filter.setPriority(40);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
                //遥控按键的开始说话监听
            case RUNBO_POC_KEY_DOWN:
                //购买过来的生产出来的按键的开始说话
            case RUNBO_PTT_KEY_DOWN:
            //改装后按键的开始说话
            case RUNBO_POC_DOWN:
                //开启说话监听，侧面键在键盘上点击第一下
            case RUNBO_PTT_SQ_START:
                // The number is read again on every press, so a group change between presses is
                // picked up.
                number = SipUtils.getNumber();
                if (number != null) {
                    // The press is passed on as an ordered broadcast to other listeners before the
                    // floor is requested.
                    context.sendOrderedBroadcast(new Intent("com.duplex.q6.dowm"), null);
                    // The ticker starts before the request, so the 60-second limit counts from the
                    // press rather than from the server reply.
                    showTime();
                    requestSgSpeak();
                }
                break;

                //购买过来的生产出来的按键起来，放开不讲话
            case RUNBO_PTT_KEY_UP:
                //侧面键结束说话监听的最后一次
            case RUNBO_PTT_SQ_END:
                //改装后按键起来，放开不讲话
            case RUNBO_POC_UP:
                //遥控按键的结束说话监听
            case RUNBO_POC_KEY_UP:
                number = SipUtils.getNumber();
                if (number != null) {
                    context.sendOrderedBroadcast(new Intent("com.duplex.q6.up"), null);
                    // Any pending call is cancelled and dropped before the floor is released.
                    if (call != null) {
                        call.cancel();
                        call = null;
                    }
                    // The ticker is stopped before releasing, so it cannot send a second release
                    // later in this hold.
                    endTime();

                    releaseSgSpeak();
                    // With number cleared, a ticker that still fires skips its own release.
                    number = null;
                } else {
                    // Only the release path shows this toast when the account has no talk group; a
                    // key-down in the same case stays silent.
                    Toast.makeText(mContext, "该账号没有对讲组", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Creates the presenter on first use, turns the microphone on if the core reports it off, then
     * asks for the floor. Both callbacks are empty, so the result of the request is ignored.
     */
    private void requestSgSpeak() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        if (number == null) {
            return;
        }
        if (!SysInfo.core.getCore().isMicEnabled()) {
            SysInfo.core.enableMic(true);
        }
            groupPresenter.requestSpeak(number, new BaseView<String>() {
                @Override
                public void onSuccess(String obj) {

                }

                @Override
                public void onFailed(String promptStr) {

                }
            });

    }

    /**
     * Works like requestSgSpeak but leaves the microphone state untouched. Its callbacks are empty
     * too.
     */
    private void releaseSgSpeak() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        if (number == null) {
            return;
        }

            groupPresenter.releaseSpeak(number, new BaseView<String>() {
                @Override
                public void onSuccess(String obj) {

                }

                @Override
                public void onFailed(String promptStr) {

                }
            });

    }

    /**
     * The first tick runs one second after the press. Each tick that has not reached 60 posts
     * itself again for one second later. The count therefore hits 60 about 60 seconds after the
     * press. At that point the ticker removes itself, resets the count and releases the floor if a
     * number is still held.
     */
    private void showTime() {
        timeNumber = 0;
        playHandler.postDelayed(playRunnable = new Runnable() {
            @Override
            public void run() {
                timeNumber++;
                if (timeNumber == 60) {
                    timeNumber = 0;
                    if (playHandler != null && playRunnable != null) {
                        playHandler.removeCallbacks(playRunnable);
                        playRunnable = null;
                    }
                    if (number != null) {
                        releaseSgSpeak();
                    }
                } else {
                    playHandler.postDelayed(this, 1000);
                }

            }
        }, 1000);
    }

    /**
     * Does nothing when no ticker is pending.
     */
    private void endTime() {
        if (playHandler != null && playRunnable != null) {
            playHandler.removeCallbacks(playRunnable);
            playRunnable = null;
        }
    }
}
