/*
 * The two page addresses and the two PNG paths, at the root of external storage, where the
 * signature and fingerprint images are saved.
 */
package com.fenlazo.rmtj.rmtj.util;

import android.os.Environment;

/**
 * 网页地址与保存的图片文件
 */
public class FileNames {

    public static final String HOME_URL = "http://server.example:9000/index.html";

    public static final String MESSAGE_URL = "http://server.example:9000/message.html";

    public static final String SIGNATURE_FILE_NAME = Environment.getExternalStorageDirectory() + "/signature.png";

    public static final String FINGERPRINT_FILE_NAME = Environment.getExternalStorageDirectory() + "/fingerprint.png";
}
