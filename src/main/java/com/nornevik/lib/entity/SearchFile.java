/*
 * Carries a search result, made of a total count, an errno and a group of FileInfo items, and can
 * cross a Parcel. The list is written as a count followed by each FileInfo, and the private
 * constructor reads that same sequence back.
 */
package com.nornevik.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchFile implements Parcelable, NornevikType {
	
	private int mTotalNumber;

	private int errno;

	private Group<FileInfo> mSearchFile;

	public SearchFile() {
	};

	private SearchFile(Parcel source) {
		mTotalNumber = source.readInt();
		errno = source.readInt();
		int length = source.readInt();
		// A count of 0 leaves mSearchFile null, so a result sent with an empty group arrives with
		// null.
		if (length > 0) {
			mSearchFile = new Group<FileInfo>();
			for(int i = 0;  i < length; i++){
				FileInfo fInfo = source.readParcelable(FileInfo.class.getClassLoader());
				mSearchFile.add(fInfo);
			}
		} 
	}
	
	@Override
	public int getErrno() {
		return errno;
	}

	@Override
	public void setErrno(int errno) {
		this.errno = errno;
	}
	
	public void setTotalNumber(int totalNumber){
		this.mTotalNumber = totalNumber;
	}
	
	public int getTotalNumber(){
		return mTotalNumber;
	}

	/**
	 * Calls clear() on the group held before replacing it, so other holders of that group see it
	 * cleared. Passing the group that is already held clears it before it is stored again.
	 */
	public void setSearchFile(Group<FileInfo> searchFiles){
		if (mSearchFile != null){
			mSearchFile.clear();
			mSearchFile = null;
		}
		
		mSearchFile = searchFiles;
	}
	
	public Group<FileInfo> getSearchFile(){
		return mSearchFile;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTotalNumber);
		dest.writeInt(errno);
		// A null group and an empty group both write a count of 0.
		if (mSearchFile != null && mSearchFile.size() > 0){
			int length = mSearchFile.size();
			dest.writeInt(length);
			for (int i = 0; i < length; i++) {  
				dest.writeParcelable(mSearchFile.get(i), flags);
	        }  
		}else{
			dest.writeInt(0);
			return;
		}
	}

	public static final Parcelable.Creator<SearchFile> CREATOR = new Parcelable.Creator<SearchFile>() {
		public SearchFile createFromParcel(Parcel in) {
			return new SearchFile(in);
		}

		public SearchFile[] newArray(int size) {
			return new SearchFile[size];
		}
	};
	
}
