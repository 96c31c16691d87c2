/*
 * Turns hardware push-to-talk presses into voice messages. A press starts recording through
 * XFAudioManager. A release either discards the take or saves it as a group voice message and
 * announces it with a broadcast. All state lives in one lazily created instance that every device
 * receiver reaches through getOperation. The duration is counted, not read from the file: from the
 * moment the audio manager reports it is prepared, a background thread adds 0.1 s every 100 ms
 * until isRecording is cleared. Calls must alternate press and release, and every release ends in
 * reset.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.mivelix.anbao.adapters.EBMsgAdapter;
import com.mivelix.anbao.audio.XFAudioManager;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.cache.FileCacheManger;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.AudioMessageBody;
import com.mivelix.anbao.model.XFContact;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.utils.DateUtils;

import java.io.File;
import java.util.List;

public class RecordOperationUtils {

    /**
     * Set on the main thread when the prepared message is handled. The counting thread loops while
     * it stays true.
     */
    private boolean isRecording;
    /**
     * Seconds counted by the background thread in 0.1 steps; for example, a hold of about one
     * second gives roughly 1.0.
     */
    private float mTime = 0;
    /**
     * Copy of mTime taken when a take is sent. It becomes the seconds field of the message body.
     */
    private float time = 0 ;
    /**
     * True once startRecord has asked for audio preparation. A release without it only resets.
     */
    private boolean mReady;
    /**
     * 0 marks a send from the main page, 1 a send from the intercom screen.
     */
    private int type = 0 ;

    /**
     * One Intent is reused for every new-message broadcast; its action and extra are set again
     * each time.
     */
    private Intent intentMsg;

    private static RecordOperationUtils operationUtils;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static RecordOperationUtils getOperation() {
        if (operationUtils != null) return operationUtils;
        operationUtils = new RecordOperationUtils();
        return operationUtils;
    }

    private XFAudioManager mAudioManager;
    private static final int MSG_AUDIO_PREPARED = 0x110;
    private XFMessagePresenter xfMessagePresenter;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first calls getOperation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_PREPARED:
                    isRecording = true;
                    // Counting starts only after preparation, so time spent preparing is not part
                    // of the duration.
                    new Thread(mGetVoiceLevelRunnable).start();
                    break;
            }
        }
    };

    // 录音期间每100毫秒累加一次时长
    private Runnable mGetVoiceLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends within about 100 ms after reset clears the flag.
            while (isRecording) {
                try {
                    Thread.sleep(100);
                    mTime += 0.1f;
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Returns the stored manager or fetches the instance for the send cache path. startRecord
     * stores the result, so later calls reuse it.
     */
    public XFAudioManager getXFAudioManager(){
        if (mAudioManager != null) return mAudioManager;
        return XFAudioManager.getInstance(FileCacheManger.CACHE_AUDIO_SEND_PATH);
    }

    /**
     * 按下录音
     * @param action
     */
    public void receiverDown(final String action) {
        if ("".toLowerCase().equals("server119_ssl".toLowerCase())){
            try {
                if (SysInfo.duplexPtt!=null){
                    new GroupPresenter().requestSpeak(SysInfo.duplexPtt.getChatGroupId(),null);
                }
                return;
            }catch (Exception e){
            }
        }
        // With no main chat selected, every press is ignored.
        if (SysInfo.mainChatInfo==null) return;
        // For the handset's own actions, recording depends on a SysInfo flag: key-down needs
        // bPttMonitor and tap-start needs bPttTransmit. The other devices' actions always start
        // recording.
        if ((action.equals(EbangReceiver.RUNBO_PTT_KEY_DOWN) && SysInfo.bPttMonitor)
                || (action.equals(EbangReceiver.RUNBO_PTT_SQ_START)
                && SysInfo.bPttTransmit)) {
            //显示应用级"按住说话"
            // 对讲机实体按键开启
            // 监听PTT按键
            startRecord(null);
        } else if (ShugouReceiver.RUNBO_SHUGUO_S1.equals(action)){
            startRecord(null);
        } else if (ZZXReceiver.ACTION_TALK.equals(action)){
            startRecord(null);
        } else if (RfidPhoneReceiver.ACTION_TALK1.equals(action)){
            startRecord(null);
        } else if (ShouMaiReceiver.RUNBO_SHOUMAI.equals(action)){
            startRecord(null);
        } else if ("com.android.zhimi".equals(action)){
            startRecord(null);
        }
    }

    /**
     * 按下录音
     * @param action
     */
    public void receiverSOSDown(final String action) {
        // Differs from receiverDown by also accepting the SOS key with bPttMonitor. It does not
        // list the RFID or hand-microphone actions.
        if (SysInfo.mainChatInfo==null) return;
        if ((action.equals(EbangReceiver.RUNBO_SOS_KEY_DOWN) && SysInfo.bPttMonitor)
                || (EbangReceiver.RUNBO_PTT_KEY_DOWN.equals(action) && SysInfo.bPttMonitor)
                || (EbangReceiver.RUNBO_PTT_SQ_START.equals(action)
                && SysInfo.bPttTransmit)) {
            startRecord(null);
        } else if (ShugouReceiver.RUNBO_SHUGUO_S1.equals(action)){
            startRecord(null);
        } else if (ZZXReceiver.ACTION_TALK.equals(action)){
            startRecord(null);
        } else if ("com.android.zhimi".equals(action)){
            startRecord(null);
        }
    }

    /**
     * The listener is replaced on every call, so only the latest audioHandler is told. Once
     * prepared, the listener posts MSG_AUDIO_PREPARED to this class's handler, which starts
     * counting, and to audioHandler when one is given. mReady is set as soon as preparation is
     * requested, not when it finishes.
     */
    public void startRecord(final Handler audioHandler){
        synchronized (this) {
            mAudioManager=getXFAudioManager();

            mAudioManager.setOnAudioStateListener(new XFAudioManager.AudioStateListener() {
                @Override
                public void wellPrepared() {
                    mHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
                    if (audioHandler!=null){
                        audioHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
                    }
                }
            });
            mAudioManager.prepareAudio();
            mReady = true;
        }
    }

    /**
     * 松开结束录音
     *
     */
    public void receiverUp(Context context) {

        synchronized (this) {
            if ("".toLowerCase().equals("server119_ssl".toLowerCase())){
                try {
                    if (SysInfo.duplexPtt!=null){
                        new GroupPresenter().releaseSpeak(SysInfo.duplexPtt.getChatGroupId(),null);
                    }
                    return;
                }catch (Exception e){
                }
            }
            // A release with no matching press only clears the flags.
            if (!mReady) {
                reset();
                return;
            }
            // 没有准备好
            if (!isRecording || mTime < 0.6f) {
                mAudioManager.cancel();
            } else if (isRecording) {
                // 正常录制结束
                if (SysInfo.mainChatInfo!=null){
                    // sendRecord copies the duration now but builds the message 300 ms later,
                    // after release and reset have run.
                    sendRecord(context);
                }
                mAudioManager.release();
            }
            // Clearing isRecording here also stops the counting thread.
            reset();
        }
    }

    /**
     * 松开结束录音
     *
     */
    public void receiverSOSUp(Context context) {

        // Same decision as receiverUp, reached from the SOS path.
        synchronized (this) {
            if (!mReady) {
                reset();
                return;
            }
            // 没有准备好
            if (!isRecording || mTime < 0.6f) {
                mAudioManager.cancel();
            } else if (isRecording) {
                // 正常录制结束
                if (SysInfo.mainChatInfo!=null){
                    sendRecord(context);
                }
                mAudioManager.release();
            }
            reset();
        }
    }

    /**
     * 发送自己在主页的录音
     */
    public void sendRecord(Context context) {
        // The duration is copied into time here because the caller resets mTime right after this
        // returns.
        type = 0;
        time = mTime ;
        if (xfMessagePresenter==null){
            xfMessagePresenter = new XFMessagePresenter();
        }
        // Uses a new Handler on the calling thread's looper. The message, which reads the main
        // chat group and the current file path, is built only when the delay ends.
        new Handler().postDelayed(() -> {
            xfMessagePresenter.saveMessage(getMessage(type,0,null),new BaseView<XFMessage>(){

                @Override
                public void onSuccess(XFMessage obj) {
                    try {
                        // On success, time is zeroed and the saved message is broadcast under the
                        // "data_mqtt" extra.
                        time = 0;
                        if (intentMsg==null){
                            intentMsg = new Intent();
                        }
                        intentMsg.setAction("com.mivelix.newmessage");
                        intentMsg.putExtra("data_mqtt",obj);
                        context.sendOrderedBroadcast(intentMsg, null);

                    } catch (Exception e){

                    }
                }

                @Override
                public void onFailed(String promptStr) {

                }
            });
        },300);

    }

    /**
     * 对讲机发送录音
     */
    public void sendRecord(int cType, String chatGroupId,List<XFMessage> msgList,EBMsgAdapter<XFMessage> adapter,XFMessagePresenter xfMessagePresenter) {
        // Builds a type-1 message for the given group, shows it in the list at once, then hands it
        // to the presenter's downloadMessage.
        type = 1;
        XFMessage message = getMessage(1,cType,chatGroupId);
        msgList.add(message);
        adapter.notifyDataSetChanged();
        xfMessagePresenter.downloadMessage(null,message,adapter,false,null);
    }

    /**
     * 语音时间长度，语音路径
     * @return
     */
    private AudioMessageBody getBody(){
        // Reads the file path from mAudioManager, so startRecord must have run first. The seconds
        // field is the float as text; for example, 1.5 becomes "1.5".
        AudioMessageBody audioMessageBody = new AudioMessageBody(new File(mAudioManager.getCurrentFilePath()));
        audioMessageBody.setSeconds(""+time);
        audioMessageBody.setCurPath(mAudioManager.getCurrentFilePath());
        return  audioMessageBody;
    }

    /**
     * 获取发送人
     * @return
     */
    private XFContact getFrom (){
        // The sender is filled from the logged-in user's name, display name, organisation and
        // title.
        XFContact contact = new XFContact();
        contact.setUsername(BaseApplication.getInstance().getUserInfo().getUserName());
        contact.setNick(BaseApplication.getInstance().getUserInfo().getDisplayName());
        contact.setJgjc(BaseApplication.getInstance().getUserInfo().getOrgName());
        contact.setTitle(BaseApplication.getInstance().getUserInfo().getTitle());
        return contact;
    }

    /**
     * Type 0 targets the main chat group as a group chat. Type 1 targets chatGroupId, as a group
     * chat when cType is 0 and as a task chat otherwise. Any other type leaves the chat type and
     * topic unset.
     */
    public XFMessage getMessage(int type,int cType,String chatGroupId){
        final XFMessage message = XFMessage.createSendMessage(XFMessage.Type.VOICE);
        if (type == 0){ //主页面
            message.setChatType(XFMessage.ChatType.GroupChat);
            message.setTopicId(SysInfo.mainChatInfo.getChatGroupId());
        } else if (type == 1){
            if (cType == 0){ //普通群聊
                message.setChatType(XFMessage.ChatType.GroupChat);
            } else {   //案件群
                message.setChatType(XFMessage.ChatType.TaskChat);
            }
            message.setTopicId(chatGroupId);
        }
        message.setMessageBody(getBody());
        message.setCreatedTime(DateUtils.getUserTime());
        message.direct = XFMessage.Direct.SEND;
        message.setFrom(getFrom());
        message.setStatus(XFMessage.Status.INPROGRESS);
        return message;
    }

    /** 恢复标志位 **/
    public void reset() {
        // Called after every release path so the next press starts from zero.
        mTime = 0;
        mReady = false;
        isRecording = false;
    }

    /** 点击外部获取当前状态时间 **/
    public float getmTime() {
        // Can be read while recording to show the running duration.
        return mTime;
    }

    /** 点击外部获取当前录音状态 **/
    public boolean isRecording() {
        return isRecording;
    }
}
