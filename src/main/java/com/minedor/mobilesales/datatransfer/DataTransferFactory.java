package com.minedor.mobilesales.datatransfer;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.datatransfer.http.HttpDataTransfer;

/**
 * Gives the transport of the connection type chosen in the settings (preference "connection_type").
 * A new transport each call, so it reads the settings as they are now.
 */
public class DataTransferFactory {

    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_FTP = 1;
    public static final int CONNECTION_SFTP = 2;
    public static final int CONNECTION_GOOGLE_DRIVE = 4;
    public static final int CONNECTION_GMAIL = 5;
    public static final int CONNECTION_YANDEX = 6;
    public static final int CONNECTION_STORAGE = 7;
    public static final int CONNECTION_HTTP = 8;

    public static DataTransfer getInstance() {
        switch (Global.getConnection()) {
            case CONNECTION_FTP:
                return new FtpDataTransfer();
            case CONNECTION_SFTP:
                return new SFtpDataTransfer();
            case CONNECTION_GOOGLE_DRIVE:
                return new GoogleDriveDataTransfer();
            case CONNECTION_GMAIL:
                return new GmailDataTransfer();
            case CONNECTION_YANDEX:
                return new YandexDataTransfer();
            case CONNECTION_STORAGE:
                return new StorageDataTransfer();
            case CONNECTION_HTTP:
                return new HttpDataTransfer();
            default:
                return new EmptyDataTransfer();
        }
    }
}
