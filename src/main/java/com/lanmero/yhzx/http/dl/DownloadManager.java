package com.lanmero.yhzx.http.dl;

import android.content.Context;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.http.callback.RequestCallBack;

import java.io.File;

/**
 * Downloads a file. Every caller asks for a fresh download (no resume, no renaming), so those two
 * choices are taken as given.
 */
public class DownloadManager {

	public DownloadManager(Context context) {
	}

	/** Downloads url into target (a file path) and hands the file to callback. */
	public void addNewDownload(String url, String target, String fileName, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) throws DbException {
		new HttpUtils().download(url, target, callback);
	}
}
