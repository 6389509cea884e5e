package com.minedor.mobilesales.datatransfer;

import java.util.List;

/**
 * A way to exchange files with the office: FTP, SFTP, Google Drive, Gmail, Yandex Disk,
 * the device's storage or an HTTP server. DataTransferFactory hands out the one chosen in the settings.
 */
public interface DataTransfer {

    /** Opens the connection; false (after logging why) when it can't be had. Resets the current directory to the root. */
    boolean connect();

    /** Names of the directories in the root. */
    List<String> listDirectories();

    /** Names of the files in the current directory. */
    List<String> list();

    /** Makes the given directory ("/" or empty for the root) the current one. */
    boolean setDirectory(String directory);

    String getDirectory();

    /** Copies the remote file of the current directory to the local path. */
    boolean getFile(String remoteFileName, String localFileName);

    /** Copies the local file into the current directory under the remote name. */
    boolean putFile(String localFileName, String remoteFileName);

    boolean deleteFile(String remoteFileName);

    /** Listener told of the progress of the following getFile/putFile calls (transports may ignore it). */
    void setTransferListener(TransferListener listener);

    /** Server (or account), login, password and a client title: the four texts Stat.send reports. */
    String[] getConnectionProp();

    void disconnect();
}
