/*
 * Describes a voice message body that can travel in a Parcel. The superclass's location fields go
 * first, then audioPath, curPath, seconds, url and the playing flag in that order, and the Parcel
 * constructor reads them back in the same order. The audio file is held only as an absolute path
 * string.
 */
package com.mivelix.anbao.model;

import android.os.Parcel;

import java.io.File;

/**
 * 语音消息类。seconds is a duration text "HH:mm:ss"; url is the server address, curPath the
 * local file that is played.
 */
public class AudioMessageBody extends MessageBody {

    /**
     * Absolute path set through setAudioFile; null when no file was given.
     */
    String audioPath;
    String curPath;
    String seconds;
    String url;
    boolean playing;

    public static final Creator<AudioMessageBody> CREATOR = new Creator<AudioMessageBody>() {
        @Override
        public AudioMessageBody createFromParcel(Parcel in) {
            return new AudioMessageBody(in);
        }

        @Override
        public AudioMessageBody[] newArray(int size) {
            return new AudioMessageBody[size];
        }
    };

    public AudioMessageBody() {
    }

    public AudioMessageBody(File audioFile) {
        setAudioFile(audioFile);
    }

    public AudioMessageBody(Parcel in) {
        super(in);
        audioPath = in.readString();
        curPath = in.readString();
        seconds = in.readString();
        url = in.readString();
        // The flag travels as an int, 1 for true and 0 for false; any nonzero int read back counts
        // as true.
        playing = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(audioPath);
        dest.writeString(curPath);
        dest.writeString(seconds);
        dest.writeString(url);
        dest.writeInt(playing ? 1 : 0);
    }

    public File getAudioFile() {
        // Builds a new File from the stored path on each call, so two calls return equal but
        // distinct objects.
        return audioPath == null ? null : new File(audioPath);
    }

    public void setAudioFile(File audioFile) {
        audioPath = audioFile == null ? null : audioFile.getAbsolutePath();
    }

    public String getCurPath() {
        return curPath;
    }

    public void setCurPath(String curPath) {
        this.curPath = curPath;
    }

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
