/*
 * A data session message whose mode string selects the kind of request. Static factories set only
 * the fields each mode uses, and the unset fields stay null, so TrboParser.compose omits them and
 * parse leaves them null. The Parcel form writes every field, nulls included, in a fixed order
 * that the private Parcel constructor reads back. Equality and hashing cover all attribute fields
 * but not the cached text.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.extention.filetransfer.Mode;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.LostData;
import com.ralsaren.android.core.extention.message.parameters.Path;

import java.util.ArrayList;

public class DataSession extends BaseMessage {
	@AttributeName("mode")
	private String mMode;
	@AttributeName("sessionId")
	private String mSessionId;
	@AttributeName("reason")
	private String mReason;
	@AttributeName("path")
	private Path mPath;
	@AttributeName("fileId")
	private String mFileId;
	/**
	 * Boxed so that an absent length stays null and is left out when composed; a primitive long
	 * would always be written, as 0 when unset.
	 */
	@AttributeName("length")
	private Long mLength;
	@AttributeName("ssrc")
	private Long mSsrc;
	/**
	 * Declared as ArrayList because TrboParser recognises list fields only by that exact class.
	 */
	@AttributeName("lostData")
	private ArrayList<LostData> mLostDatas;

	public DataSession () {
		super();
	}

    /**
     * Order must mirror writeToParcel exactly.
     */
    private DataSession(Parcel in) {
        super(in);
        mMode = in.readString();
        mSessionId = in.readString();
        mReason = in.readString();
        mPath = in.readParcelable(Path.class.getClassLoader());
        mFileId = in.readString();
        // The boxed length and ssrc are written as values, so a null value is kept.
        mLength = (Long) in.readValue(Long.class.getClassLoader());
        mSsrc = (Long) in.readValue(Long.class.getClassLoader());
        // readArrayList gives back a new list holding the elements that writeList wrote.
        mLostDatas = in.readArrayList(LostData.class.getClassLoader());
    }
    
    public String getMode() {
    	return mMode;
    }
    
    public String getSessionId() {
    	return mSessionId;
    }
    
    public Path getPath() {
    	return mPath;
    }
    
    public String getFileId() {
    	return mFileId;
    }
    
    public long getLength() {
    	return mLength;
    }
    
    public long getSsrc() {
    	return mSsrc;
    }
    
    public ArrayList<LostData> getLostDatas() {
    	return mLostDatas;
    }
    
    public String getReason() {
    	return mReason;
    }
	
	@Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mMode);
        parcel.writeString(mSessionId);
        parcel.writeString(mReason);
        parcel.writeParcelable(mPath, flags);
        parcel.writeString(mFileId);
        // writeValue tags the value's type, so a null Long survives the round trip, which
        // writeLong could not express.
        parcel.writeValue(mLength);
        parcel.writeValue(mSsrc);
        parcel.writeList(mLostDatas);
    }

    public static final Parcelable.Creator<DataSession> CREATOR =
            new Parcelable.Creator<DataSession>() {

				@Override
                public DataSession createFromParcel (Parcel in) {
					return new DataSession(in);
				}

				@Override
                public DataSession[] newArray (int size) {
					return new DataSession[size];
				}

    };

	/**
	 * An open request carries only the mode, so it composes to extention=dataSession followed by
	 * mode=open.
	 */
	public static DataSession open () {
		DataSession ds = new DataSession();
		ds.mMode = Mode.open.name();
		return ds;

	}

	/**
	 * Only mode and sessionId are set for a close request.
	 */
	public static DataSession close (String sessionId) {
		DataSession ds = new DataSession();
		ds.mMode = Mode.close.name();
		ds.mSessionId = sessionId;
		return ds;

	}

	/**
	 * An upload request sets the session, SSRC, file id and length, boxing the primitive arguments
	 * into the Long fields.
	 */
	public static DataSession buildUploadRequest (String sessionId, long ssrc, String attachId, long length) {
		DataSession ds = new DataSession();
		ds.mMode = Mode.upload.name();
		ds.mSessionId = sessionId;
		ds.mFileId = attachId;
		ds.mLength = length;
		ds.mSsrc = ssrc;
		return ds;
	}

	/**
	 * A download request leaves length null, so no length line is composed.
	 */
	public static DataSession buildDownloadRequest (String sessionId, long ssrc, String attachId) {
		DataSession ds = new DataSession();
		ds.mMode = Mode.download.name();
		ds.mSessionId = sessionId;
		ds.mFileId = attachId;
		ds.mSsrc = ssrc;
		return ds;
	}

	/**
	 * There are two finish variants: this one reports the length, and the overload below reports
	 * lost data instead; each leaves the other field null.
	 */
	public static DataSession buildFinishRequest (String sessionId, long length) {
		DataSession ds = new DataSession();
		ds.mMode = Mode.finish.name();
		ds.mSessionId = sessionId;
		ds.mLength = length;
		return ds;
	}

	public static DataSession buildFinishRequest (String sessionId, ArrayList<LostData> lostDatas) {
		DataSession ds = new DataSession();
		ds.mMode = Mode.finish.name();
		ds.mSessionId = sessionId;
		ds.mLostDatas = lostDatas;
		return ds;
	}

	public static DataSession buildCancelRequest (String sessionId, String reason) {
		DataSession ds = new DataSession();
		ds.mMode = Mode.finish.name();
		ds.mSessionId = sessionId;
		ds.mReason = reason;
		return ds;
	}

	@Override
	public boolean equals (Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DataSession))
			return false;
		DataSession that = (DataSession) o;
		// Null-aware comparison over all eight attribute fields; mStringRepresentation is
		// excluded, so a parsed message and a built message with the same values are equal.
		return !(mMode != null ? !mMode.equals(that.mMode) : that.mMode != null) && !(mSessionId != null ? !mSessionId.equals(that.mSessionId) : that.mSessionId != null) && !(mReason != null ? !mReason.equals(that.mReason) : that.mReason != null) && !(mPath != null ? !mPath.equals(that.mPath) : that.mPath != null) && !(mFileId != null ? !mFileId.equals(that.mFileId) : that.mFileId != null) && !(mLength != null ? !mLength.equals(that.mLength) : that.mLength != null) && !(mSsrc != null ? !mSsrc.equals(that.mSsrc) : that.mSsrc != null) && !(mLostDatas != null ? !mLostDatas.equals(that.mLostDatas) : that.mLostDatas != null);
	}

	@Override
	public int hashCode () {
		int result = mMode != null ? mMode.hashCode() : 0;
		// Each field folds into the running hash as 31 times the result plus the field's hash,
		// with 0 for null fields.
		result = 31 * result + (mSessionId != null ? mSessionId.hashCode() : 0);
		result = 31 * result + (mReason != null ? mReason.hashCode() : 0);
		result = 31 * result + (mPath != null ? mPath.hashCode() : 0);
		result = 31 * result + (mFileId != null ? mFileId.hashCode() : 0);
		result = 31 * result + (mLength != null ? mLength.hashCode() : 0);
		result = 31 * result + (mSsrc != null ? mSsrc.hashCode() : 0);
		result = 31 * result + (mLostDatas != null ? mLostDatas.hashCode() : 0);
		return result;
	}
}
