/*
 * Describes one download or share job, either a single content item or a multiple-mode job that
 * groups sub jobs, and carries it across process boundaries as a Parcelable. A multiple-mode job
 * derives its status from its sub jobs in getJobStatus. The stored status only rises through
 * setJobStatus. The parcel layout depends on the mode: a single job writes its own fields, while a
 * multiple job writes a header, a count and then each sub job in the single layout. The private
 * Parcel constructor must read these back in exactly that order.
 */
package com.sonyericsson.dlna.downloader.jobinfo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The DownloadJobInfo class stands for a job element of download job.
 */
public class DownloadJobInfo implements Parcelable {
    /**
     * Holds the sub jobs of a multiple-mode job. Each entry is a separate DownloadJobInfo whose
     * own status feeds the parent's derived status.
     */
    private List<DownloadJobInfo> mSubJobList = new ArrayList<DownloadJobInfo>();

    /**
     * Starts at 1; the parcel constructor overwrites it with the number of sub jobs it reads.
     */
    private int mSiblingCount = 1;

    private int mSiblingIndex;
    /**
     * Set by callers to the mode of the owning job; nothing in this class reads it.
     */
    private int mParentMode = DownloadJobInfo.UNKNOWN_MODE;
    private boolean mIsJobFailed = false;

    /**
     * stands ths unknown mode.
     */
    public static final int UNKNOWN_MODE = -1;
    /**
     * stands ths single mode.
     */
    public static final int SINGLE_MODE = 0;
    /**
     * stands ths multiple mode.
     */
    public static final int MULTIPLE_MODE = 1;
    /**
     * stands ths unknown type.
     */
    public static final int UNKNOWN_TYPE = -1;

    /**
     * stands ths share type.
     */
    public static final int SHARE_TYPE = 1;
    /**
     * stands ths download type.
     */
    public static final int DOWNLOAD_TYPE = 2;

    public static final int NOT_PROCESSED_JOB = -1;

    /**
     * stands ths job status in downloader.
     */
    private int mJobStatus;

    /**
     * Compared against SINGLE_MODE and MULTIPLE_MODE. The constructors store it without checking,
     * so any other value is kept, and writeToParcel then writes nothing for that job.
     */
    private int mMode;
    private int mType;
    private String mTitle;
    private String mContentType;
    private String mLocator;
    private long mFileSize;
    private String mTransferMode;
    private String mServerUdn;
    private String mServerName;
    private boolean mHasSubFolder;
    private static final String TAG = "SemcDlna: DownloadJobInfo";
    private String mFileSavingPath;
    /**
     * Package-private, unlike the other fields, so classes in this package can reach it directly
     * as well as through the accessors.
     */
    String mSaveParentPath;

    /**
     * Leaves every field at its default value. readSubDownloadInfoFromParcel uses this constructor
     * and then fills the fields one by one.
     */
    public DownloadJobInfo() {
    }

    public DownloadJobInfo(int mode, String serverUdn, String serverName, int type) {
        this.mMode = mode;
        mServerUdn = serverUdn;
        mServerName = serverName;
        mJobStatus = 0;
        // Only DOWNLOAD_TYPE and SHARE_TYPE are accepted; for example, UNKNOWN_TYPE or 0 throws
        // IllegalArgumentException. The mode is not checked at all.
        if (type != DownloadJobInfo.DOWNLOAD_TYPE && type != DownloadJobInfo.SHARE_TYPE) {
            throw new IllegalArgumentException("Parameter:" + type + " is Illegal");
        }
        this.mType = type;
    }

    /**
     * Constructor to create content downloader information.
     *
     * @param mode
     * @param serverUdn
     * @param serverName
     * @param type
     * @param title
     * @param contentType
     * @param locator
     * @param fileSize
     * @param transferMode
     */
    public DownloadJobInfo(int mode, String serverUdn, String serverName, int type,
            String title, String contentType, String locator, long fileSize,
            String transferMode) {
        this.mMode = mode;
        mServerUdn = serverUdn;
        mServerName = serverName;
        mJobStatus = 0;
        if (type != DownloadJobInfo.DOWNLOAD_TYPE && type != DownloadJobInfo.SHARE_TYPE) {
            throw new IllegalArgumentException("Parameter:" + type + " is Illegal");
        }
        this.mType = type;
        mTitle = title;
        mContentType = contentType;
        mLocator = locator;
        mFileSize = fileSize;
        mTransferMode = transferMode;
    }

    /**
     * Reads fields in the same order the write helpers emit them. The leading int selects the
     * layout, and for any other mode only that int is consumed.
     */
    private DownloadJobInfo(Parcel in) {
        mMode = in.readInt();
        if (mMode == DownloadJobInfo.SINGLE_MODE) {
            mType = in.readInt();
            mServerUdn = in.readString();
            mServerName = in.readString();
            mTitle = in.readString();
            mContentType = in.readString();
            mLocator = in.readString();
            mTransferMode = in.readString();
            mFileSize = in.readLong();
        } else if (mMode == DownloadJobInfo.MULTIPLE_MODE) {
            mType = in.readInt();
            mServerUdn = in.readString();
            mServerName = in.readString();
            // The sub-folder flag travels as the string "true" or "false", so it is parsed back
            // with Boolean.parseBoolean.
            mHasSubFolder = Boolean.parseBoolean(in.readString());
            mSiblingCount = in.readInt();
            // Each sub job is read in the single-job layout written by writeDownloadInfo and is
            // appended in parcel order.
            for (int index = 0; index < mSiblingCount; index++) {
                addSubJob(readSubDownloadInfoFromParcel(in));
            }
        }
    }

    public boolean hasSubFolder() {
        return mHasSubFolder;
    }

    public void setHasSubFolder(boolean flag) {
        mHasSubFolder = flag;
    }

    public String getFileSavingPath() {
        return mFileSavingPath;
    }

    public void setFileSavingPath(String path) {
        mFileSavingPath = path;
    }

    public void setJobFailed(boolean isJobFailed) {
        this.mIsJobFailed = isJobFailed;
    }

    public boolean isJobFailed() {
        return mIsJobFailed;
    }

    public int getSiblingCount() {
        return mSiblingCount;
    }

    public void setSiblingCount(int siblingCount) {
        this.mSiblingCount = siblingCount;
    }

    public int getSiblingIndex() {
        return mSiblingIndex;
    }

    public void setSiblingIndex(int siblingIndex) {
        this.mSiblingIndex = siblingIndex;
    }

    public int getParentMode() {
        return mParentMode;
    }

    public void setParentMode(int parentMode) {
        this.mParentMode = parentMode;
    }

    public int getMode() {
        return mMode;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    public String getSaveParentPath() {
        return mSaveParentPath;
    }

    public void setSaveParentPath(String path) {
        mSaveParentPath = path;
    }

    public String getContentType() {
        // Returns null for a multiple-mode job even when a content type was set.
        return mMode == SINGLE_MODE && mContentType != null ? mContentType : null;
    }

    public String getJobName() {
        // Builds a display name from the title and, for single jobs, adds the content type in
        // parentheses. For example, title Song with type audio/mpeg gives "Song (audio/mpeg)". A
        // null title gives an empty base.
        StringBuffer buff = new StringBuffer();
        buff.append(mTitle == null ? "" : mTitle);
        if (mMode == SINGLE_MODE && mContentType != null) {
            buff.append(' ').append('(').append(mContentType).append(')');
        }

        return buff.toString();
    }

    public String getServerUdn() {
        return mServerUdn;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setJobStatus(int jobStatus) {
        // The status only moves upward. With status 3 stored, a later call with 1 is ignored, so a
        // job can never be set back to a lower value.
        if (mJobStatus < jobStatus) {
            this.mJobStatus = jobStatus;
        }
    }

    public int getJobStatus() {
        int jobStatus = mJobStatus;

        // A single-mode job returns its stored value as is. A multiple-mode job recomputes its
        // status from its sub jobs on every call.
        if (mMode == DownloadJobInfo.MULTIPLE_MODE) {
            // Status 2 on the parent job overrides the sub job states.
            if (mJobStatus != 2) {
                int size = mSubJobList.size();
                int errorCount = 0;
                int sucessCount = 0;
                int pendingCount = 0;
                int progressingCount = 0;

                // Sub job statuses are fetched through getJobStatus, so nested multiple-mode sub
                // jobs are derived the same way. Status 2 from a sub job is counted in none of the
                // counters.
                for (int index = 0; index < size; index++) {
                    DownloadJobInfo subJob = mSubJobList.get(index);
                    int status = subJob.getJobStatus();
                    if (status == 4) {
                        errorCount++;
                        // The scan stops at the first sub job with status 4, because one such sub
                        // job already makes the whole job 4.
                        break;
                    } else if (status == 3) {
                        sucessCount++;
                    } else if (status == 1) {
                        progressingCount++;
                    } else if (status == 0) {
                        pendingCount++;
                    }
                }

                // Worked cases: no sub jobs gives 0. Sub statuses 3, 3, 3 give 3, and 0, 0 give 0.
                // Sub statuses 3, 3, 1 give 1, and 2, 2 also give 1 because status 2 is counted
                // nowhere.
                if (size == 0) {
                    jobStatus = 0;
                } else if (errorCount > 0) {
                    jobStatus = 4;
                } else if (sucessCount == size) {
                    jobStatus = 3;
                } else if (pendingCount == size) {
                    jobStatus = 0;
                } else {
                    jobStatus = 1;
                }
            } else {
                jobStatus = 2;
            }
        }

        return jobStatus;
    }

    public int getSubJobSize() {
        return mSubJobList.size();
    }

    public boolean addSubJob(DownloadJobInfo downloadJobInfo) {
        return mSubJobList.add(downloadJobInfo);
    }

    /**
     * An out-of-range index, including a negative one, is logged and yields null instead of
     * throwing, so callers must check the result.
     */
    public DownloadJobInfo getSubJob(int index) {
        DownloadJobInfo subJob = null;
        if (index >= 0 && index < mSubJobList.size()) {
            subJob = mSubJobList.get(index);
        } else {
            Log.e(TAG, "index out of bounds. index=" + index + "list size=" + mSubJobList.size());
        }

        return subJob;
    }

    public String getLocator() {
        return mLocator;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getTransferMode() {
        return mTransferMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DownloadJobInfo> CREATOR =
            new Parcelable.Creator<DownloadJobInfo>() {

                @Override
                public DownloadJobInfo createFromParcel(Parcel in) {
                    return new DownloadJobInfo(in);
                }

                @Override
                public DownloadJobInfo[] newArray(int size) {
                    return new DownloadJobInfo[size];
                }

            };

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // Modes other than single and multiple write nothing to the parcel.
        if (getMode() == DownloadJobInfo.SINGLE_MODE) {
            writeSingleDownloadInfo(out, flag);
        }

        if (getMode() == DownloadJobInfo.MULTIPLE_MODE) {
            writeMultiDownloadInfo(out, flag);
            if (mSubJobList != null) {
                // The count goes before the sub jobs, also when it is 0, since the parcel
                // constructor always reads it back.
                out.writeInt(mSubJobList.size());
                if (mSubJobList.size() > 0) {
                    for (int index = 0; index < mSubJobList.size(); index++) {
                        DownloadJobInfo subinfo = mSubJobList.get(index);
                        writeDownloadInfo(out, flag, subinfo);
                    }
                }
            }
        }
    }

    private void writeSingleDownloadInfo(Parcel out, int flag) {
        out.writeInt(mMode);
        out.writeInt(mType);
        out.writeString(mServerUdn);
        out.writeString(mServerName);
        out.writeString(mTitle);
        out.writeString(mContentType);
        out.writeString(mLocator);
        out.writeString(mTransferMode);
        out.writeLong(mFileSize);
    }

    private void writeMultiDownloadInfo(Parcel out, int flag) {
        out.writeInt(mMode);
        out.writeInt(mType);
        out.writeString(mServerUdn);
        out.writeString(mServerName);
        out.writeString(Boolean.toString(mHasSubFolder));
    }

    /**
     * Writes a sub job in the same field order as writeSingleDownloadInfo, so
     * readSubDownloadInfoFromParcel can read it back field by field.
     */
    private void writeDownloadInfo(Parcel out, int flag, DownloadJobInfo info) {
        if (info != null) {
            out.writeInt(info.getMode());
            out.writeInt(info.getType());
            out.writeString(info.getServerUdn());
            out.writeString(info.getServerName());
            out.writeString(info.getTitle());
            // Uses getContentType, so a sub job whose mode is not SINGLE_MODE writes null here
            // even if it holds a content type.
            out.writeString(info.getContentType());
            out.writeString(info.getLocator());
            out.writeString(info.getTransferMode());
            out.writeLong(info.getFileSize());
        }

    }

    /**
     * Reads one sub job straight into the new object's fields in writeDownloadInfo's order.
     * Sub-folder, status and path fields stay at their defaults.
     */
    private DownloadJobInfo readSubDownloadInfoFromParcel(Parcel in) {
        DownloadJobInfo subinfo = new DownloadJobInfo();
        subinfo.mMode = in.readInt();
        subinfo.mType = in.readInt();
        subinfo.mServerUdn = in.readString();
        subinfo.mServerName = in.readString();
        subinfo.mTitle = in.readString();
        subinfo.mContentType = in.readString();
        subinfo.mLocator = in.readString();
        subinfo.mTransferMode = in.readString();
        subinfo.mFileSize = in.readLong();

        return subinfo;
    }

}
