/*
 * Wraps an Apache Commons Net FTPClient for one session at a time. Connect opens the connection
 * and logs in, the file methods then work in the current remote directory, and disconnect logs out
 * and drops the client. Connect returns true at once when a client is already connected, ignoring
 * its arguments in that case. Transfers use binary mode, and downloads land in
 * Global.workDirectory under their remote name.
 */
package com.minedor.utils;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTP {
    /**
     * Null when there is no session; Connect sets it and disconnect clears it.
     */
    private FTPClient ftp = null;

    /**
     * Throws on an empty server name, a connect error, a reply that is not positive, or a rejected
     * login, disconnecting first in the last two cases; a directory that cannot be entered is only
     * logged.
     */
    public boolean Connect(String server, String login, String password, String direcory) throws Exception {

        if(Global.isEmpty(server))
            throw new Exception("Warning! Empty server name. Connection canceled");

        if(ftp != null && ftp.isConnected())
            return true;

        ftp = new FTPClient();
        // second argument masks the password in the command trace
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));

        try {
            ftp.connect(server.trim());
        }catch(Exception e){

            throw new Exception("Error: " + e.getLocalizedMessage());
        }
        // Positive completion means a 2xx reply, so 220 passes and 421 fails.
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new Exception("Error, ftp server not found or bad reply:" + reply);
        }

        if(!ftp.login(login.trim(), password.trim()))
        {
            ftp.disconnect();
            throw new Exception("Error, ftp login/password incorect");
        }

        if(!ftp.changeWorkingDirectory(direcory.trim()))
           Global.log(R.string.log_wrong_direcory_name, false);

        // In passive mode the client opens the data connections for the transfers that follow.
        ftp.enterLocalPassiveMode();
        return true;
    }
    public boolean putFile(File file) throws Exception {

        // Without a client, putFile returns false, while getFile and deleteFile throw.
        if(ftp==null) return false;

        ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

        InputStream in = new FileInputStream(file);

        ftp.setCopyStreamListener(adapter);

        // The file is stored under its local name in the current remote directory.
        boolean stored = ftp.storeFile(file.getName(), in);

        in.close();
        ftp.setCopyStreamListener(null);
        return stored;
    }
    public boolean getFile(String fileName, boolean rm) throws Exception {

        if(ftp==null) throw new Exception("Error: ftp connect failed");

        String path = Global.workDirectory + fileName;
        File file = new File(path);
        // Any older local copy is removed before downloading.
        if(file.exists())
            file.delete();

        ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

        FileOutputStream out = new FileOutputStream(file);

        ftp.setCopyStreamListener(adapter);

        // On failure the partial local file is deleted and an exception is thrown, so success is
        // the only way this method returns.
        if(!ftp.retrieveFile(fileName, out)) {
            ftp.setCopyStreamListener(null);

            out.close();
            file.delete();
            throw new Exception("Error: ftp file not found");
        }

        out.close();
        ftp.setCopyStreamListener(null);
        // When rm is set, the remote file is deleted after a successful download, and the result
        // of that delete is ignored.
        if(rm) deleteFile(fileName);

        return true;
    }

    public boolean deleteFile(String file) throws Exception {
        if(ftp==null) throw new Exception("Error: ftp connect failed");

        return ftp.deleteFile(file);
    }

    /**
     * Errors from logout and disconnect are swallowed; ftp is always reset to null, so the next
     * Connect builds a new client.
     */
    public void disconnect() {

        if(ftp != null && ftp.isConnected())
        {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (Exception ignored) {}
        }
        ftp = null;
    }

    private CopyStreamAdapter adapter;

    /**
     * Must follow a successful Connect, because ftp is used here without a null check.
     */
    public FTPFile[] list() throws Exception {
        return ftp.listFiles();
    }
}
