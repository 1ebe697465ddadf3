package com.sonyericsson.dlna.hueyplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio and video metadata of a media item.
 *
 */
public class MetaData implements Parcelable {
    /**
     * All fields start at 0 or null and hold whatever the setters give. Nothing is validated or
     * derived from other fields.
     */
    private int mSampleRate;
    private int mSampleCount;
    private int mFrameCount;
    private int mTimeScale;
    private long mDuration;
    private int mWidth;
    private int mHeight;
    private int mAudioBitrate;
    private int mVideoBitrate;
    private int mProfile;
    private int mLevel;
    private int mChannelCount;
    private int mObjectTypeIndication;
    private int mObjectTypeId;
    private String mAudioMimeType;
    private String mVideoMimeType;

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        @Override
        public MetaData createFromParcel(Parcel source) {
            // Reads the fields in the same order and types as writeToParcel writes them.
            MetaData metaData = new MetaData();
            metaData.mSampleRate = source.readInt();
            metaData.mSampleCount = source.readInt();
            metaData.mFrameCount = source.readInt();
            metaData.mTimeScale = source.readInt();
            metaData.mDuration = source.readLong();
            metaData.mWidth = source.readInt();
            metaData.mHeight = source.readInt();
            metaData.mAudioBitrate = source.readInt();
            metaData.mVideoBitrate = source.readInt();
            metaData.mProfile = source.readInt();
            metaData.mLevel = source.readInt();
            metaData.mChannelCount = source.readInt();
            metaData.mObjectTypeIndication = source.readInt();
            metaData.mObjectTypeId = source.readInt();
            metaData.mAudioMimeType = source.readString();
            metaData.mVideoMimeType = source.readString();
            return metaData;
        }

        @Override
        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format. A reader must read the same fields in the same
        // order and types, with mDuration as the only long and the two mime strings last.
        // Reordering, removing or inserting a field breaks any such reader.
        dest.writeInt(mSampleRate);
        dest.writeInt(mSampleCount);
        dest.writeInt(mFrameCount);
        dest.writeInt(mTimeScale);
        dest.writeLong(mDuration);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mAudioBitrate);
        dest.writeInt(mVideoBitrate);
        dest.writeInt(mProfile);
        dest.writeInt(mLevel);
        dest.writeInt(mChannelCount);
        dest.writeInt(mObjectTypeIndication);
        dest.writeInt(mObjectTypeId);
        // writeString accepts null, so unset mime types come back as null after a round trip.
        dest.writeString(mAudioMimeType);
        dest.writeString(mVideoMimeType);
    }

    @Override
    public String toString() {
        // Dumps every field in declaration order on one line, for logging. Unset mime types print
        // as null.
        StringBuilder sb = new StringBuilder("SampleRate:[");
        sb.append(mSampleRate);
        sb.append("] SampleCount:[");
        sb.append(mSampleCount);
        sb.append("] FrameCount:[");
        sb.append(mFrameCount);
        sb.append("] TimeScale:[");
        sb.append(mTimeScale);
        sb.append("] Duration:[");
        sb.append(mDuration);
        sb.append("] Width:[");
        sb.append(mWidth);
        sb.append("] Height:[");
        sb.append(mHeight);
        sb.append("] AudioBitrate:[");
        sb.append(mAudioBitrate);
        sb.append("] VideoBitrate:[");
        sb.append(mVideoBitrate);
        sb.append("] Profile:[");
        sb.append(mProfile);
        sb.append("] Level:[");
        sb.append(mLevel);
        sb.append("] ChannelCount:[");
        sb.append(mChannelCount);
        sb.append("] ObjectTypeIndication:[");
        sb.append(mObjectTypeIndication);
        sb.append("] ObjectTypeId:[");
        sb.append(mObjectTypeId);
        sb.append("] AudioMimeType:[");
        sb.append(mAudioMimeType);
        sb.append("] VideoMimeType:[");
        sb.append(mVideoMimeType);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Get sample rate.
     *
     * @return
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Set sample rate.
     *
     * @param sampleRate
     */
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * Get sample count.
     *
     * @return
     */
    public int getSampleCount() {
        return mSampleCount;
    }

    /**
     * Set sample count.
     *
     * @param sampleCount
     */
    public void setSampleCount(int sampleCount) {
        mSampleCount = sampleCount;
    }

    /**
     * Get frame count.
     *
     * @return
     */
    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * Set frame count.
     *
     * @param frameCount
     */
    public void setFrameCount(int frameCount) {
        mFrameCount = frameCount;
    }

    /**
     * Get time scale.
     *
     * @return
     */
    public int getTimeScale() {
        return mTimeScale;
    }

    /**
     * Set time scale.
     *
     * @param timeScale
     */
    public void setTimeScale(int timeScale) {
        mTimeScale = timeScale;
    }

    /**
     * Get duration.
     *
     * @return
     */
    public long getDuration() {
        // Duration is the only long field, and no unit is fixed by this class.
        return mDuration;
    }

    /**
     * Set duration.
     *
     * @param duration
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * Get width.
     *
     * @return
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Set width.
     *
     * @param width
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Get height.
     *
     * @return
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Set height.
     *
     * @param height
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Get audio bitrate.
     *
     * @return
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * Set audio bitrate.
     *
     * @param bitrate
     */
    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }

    /**
     * Get video bitrate.
     *
     * @return
     */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * Set video bitrate.
     *
     * @param bitrate
     */
    public void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    /**
     * Get Profile.
     *
     * @return
     */
    public int getProfile() {
        return mProfile;
    }

    /**
     * Set profile.
     *
     * @param profile
     */
    public void setProfile(int profile) {
        mProfile = profile;
    }

    /**
     * Get level.
     *
     * @return
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * Set level.
     *
     * @param level
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * Get channel count.
     *
     * @return
     */
    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * Set channel count.
     *
     * @param channelCount
     */
    public void setChannelCount(int channelCount) {
        mChannelCount = channelCount;
    }

    /**
     * Get object type indication.
     *
     * @return
     */
    public int getObjectTypeIndication() {
        return mObjectTypeIndication;
    }

    /**
     * Set object type indication.
     *
     * @param objectTypeIndication
     */
    public void setObjectTypeIndication(int objectTypeIndication) {
        mObjectTypeIndication = objectTypeIndication;
    }

    /**
     * Get object type id.
     *
     * @return
     */
    public int getObjectTypeId() {
        return mObjectTypeId;
    }

    /**
     * Set object type id.
     *
     * @param objectTypeId
     */
    public void setObjectTypeId(int objectTypeId) {
        mObjectTypeId = objectTypeId;
    }

    /**
     * Get audio mime type.
     *
     * @return
     */
    public String getAudioMimeType() {
        return mAudioMimeType;
    }

    /**
     * Set audio mime type.
     *
     * @param audioMimeType
     */
    public void setAudioMimeType(String audioMimeType) {
        mAudioMimeType = audioMimeType;
    }

    /**
     * Get video mime type.
     *
     * @return
     */
    public String getVideoMimeType() {
        return mVideoMimeType;
    }

    /**
     * Set video mime type.
     *
     * @param videoMimeType
     */
    public void setVideoMimeType(String videoMimeType) {
        mVideoMimeType = videoMimeType;
    }
}
