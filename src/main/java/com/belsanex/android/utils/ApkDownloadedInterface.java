/*
 * Callback contract through which implementers receive an APK download's integer status.
 */
package com.belsanex.android.utils;

public interface ApkDownloadedInterface {

	void apkDownloaded(int status);

}
