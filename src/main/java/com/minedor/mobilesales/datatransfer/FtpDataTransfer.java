/*
 * Implements the DataTransfer contract over FTP with Apache Commons Net, using one FTPClient that
 * all methods share. connect reads the server, login, password and control encoding from
 * Global.preferences, then logs in and switches to passive mode. If a client is already connected,
 * connect only resets the working directory to root. Every other method first calls testConnection
 * and returns an empty list, false or null when no connected client exists, so connect must run
 * first. The server-side working directory persists between calls, so list, getFile, putFile and
 * deleteFile act relative to whatever setDirectory or listDirectories last selected.
 */
package com.minedor.mobilesales.datatransfer;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpDataTransfer implements DataTransfer{

    private FTPClient ftpClient;
    private TransferListener transferListener;

    @Override
    public String[] getConnectionProp() {
        // Order is server, login, password, then a descriptive label with the default locale
        // appended; the three preference values are trimmed the same way connect trims them.
        return new String[]{
                Global.preferences.getString("ftp_server_name", "").trim(),
                Global.preferences.getString("ftp_server_login", "").trim(),
                Global.preferences.getString("ftp_server_password", "").trim(),
                "Мобильный агент FTP " + Locale.getDefault()};
    }

    @Override
    public boolean connect(){
        if(!Global.isNetworkAvailable()){
            Global.log(R.string.log_internet_connection_not_set, true);
            return false;
        }else {
            // Reuses a live client; a missing or dropped one is rebuilt from the current
            // preferences.
            if (ftpClient == null || !ftpClient.isConnected()) {

                String serverAddress = Global.preferences.getString("ftp_server_name", "").trim();
                String login = Global.preferences.getString("ftp_server_login", "").trim();
                String password = Global.preferences.getString("ftp_server_password", "").trim();
                String encoding=Global.preferences.getString("ftp_encoding", "UTF-8").trim();
                // Falls back to UTF-8 both when the preference is absent and when Global.isEmpty
                // rejects the stored value.
                if(Global.isEmpty(encoding)){
                    encoding="UTF-8";
                }

                int port = 21;

                if (Global.isEmpty(serverAddress)) {
                    Global.log(R.string.log_empty_server_name, true);
                    return false;
                } else {
                    // server name may be given as "host:port"
                    String[] s = serverAddress.split(":");
                    // E.g. "host:2121" gives host "host" and port 2121; "host:x" keeps 21 if
                    // Global.parseInt yields 0; anything after a second colon is ignored.
                    if (s.length > 1) {
                        serverAddress = s[0];
                        port = Global.parseInt(s[1]);
                        if (port == 0) {
                            port = 21;
                        }
                    }
                }
                ftpClient = new FTPClient();
                // Echoes every protocol command and reply to standard output.
                ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));

                ftpClient.setControlEncoding(encoding);
                ftpClient.setConnectTimeout(3000);
                try{
                    ftpClient.connect(serverAddress, port);
                    int reply = ftpClient.getReplyCode();

                    // A non-2xx greeting after connect aborts with false.
                    if (!FTPReply.isPositiveCompletion(reply)) {
                        traceError(new Exception("Server not found or bad reply code"));
                        return false;
                    }
                    // On a rejected login the socket is closed before throwing, so the catch logs
                    // it and the next connect builds a fresh client.
                    if (!ftpClient.login(login, password)) {
                        ftpClient.disconnect();
                        throw new Exception("Login or password incorrect!");
                    }
                    // Set after login so later data transfers open their connections from the
                    // client side.
                    ftpClient.enterLocalPassiveMode();

                }catch (Exception e){
                    traceError(e);
                    return false;
                }

            }else {
                setDirectory("/");
            }
        }
        return true;
    }

    @Override
    public List<String> listDirectories() {
        List<String> list=new ArrayList<>();
        if(!testConnection()){
            return list;
        }
        try {
            setDirectory("/");
            // Lists the root only, so this call also leaves the working directory at root.
            FTPFile[] files = ftpClient.listFiles();
            for(FTPFile f:files){
                if(f.isDirectory())
                    list.add(f.getName());
            }
        }catch (Exception e){
            traceError(e);
        }
        return list;
    }

    @Override
    public List<String> list(){
        List<String> list=new ArrayList<>();
        if(!testConnection()){
            return list;
        }
        try {
            // Lists the current working directory; directories and other non-file entries are
            // skipped.
            FTPFile[] files = ftpClient.listFiles();
            for(FTPFile f:files){
                if(f.isFile())
                    list.add(f.getName());
            }
        }catch (Exception e){
            traceError(e);
        }
        return list;
    }

    @Override
    public boolean setDirectory(String directory){
        if(!testConnection()){
            return false;
        }
        // A null directory would fail here; an empty or blank one means root.
        directory=directory.trim();
        if(Global.isEmpty(directory))
            directory="/";
        try {
            boolean result = ftpClient.changeWorkingDirectory(directory);
            // A refused directory change is only logged, and the method still returns true; only
            // an exception yields false.
            if(!result) {
                Global.log(Global.getResourceString(R.string.title_attention) + ": "+  Global.getResourceString(R.string.log_wrong_direcory_name)+": " + directory, true);
            }
        }catch (Exception e){
            traceError(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean getFile(String name, String LocalFilename){
        if(!testConnection()){
            return false;
        }
        File localFile=new File(LocalFilename);
        if(localFile.exists()){
            // The old local copy is removed even if the remote file later turns out not to exist.
            localFile.delete();
        }
        try {
            FTPFile[] fs=ftpClient.listFiles(name);
            FTPFile ftpFile=null;
            // If listing by name returns nothing, the current directory is scanned for a regular
            // file with exactly that name; if none matches, false is returned without logging.
            if(fs.length==0){
                for(FTPFile f:ftpClient.listFiles()){
                    if(f.isFile()&&f.getName().equals(name)){
                        ftpFile=f;
                        break;
                    }
                }
            }else {
                ftpFile=fs[0];
            }
            if(ftpFile==null){
                return false;
            }
            if(transferListener!=null){
                // The listener gets the expected byte count before the copy so it can compute
                // progress.
                transferListener.setSize(ftpFile.getSize());
            }
            // Binary mode copies bytes unchanged, without ASCII line-ending conversion.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            FileOutputStream outputStream = new FileOutputStream(localFile);
            // The listener is attached only around this transfer and detached afterwards.
            ftpClient.setCopyStreamListener(transferListener);
            boolean retrieved = ftpClient.retrieveFile(name, outputStream);
            ftpClient.setCopyStreamListener(null);
            outputStream.close();
            return retrieved;
        }catch (Exception e){
            traceError(e);
        }
        return false;
    }

    @Override
    public boolean putFile(String LocalFilename, String name){
        if(!testConnection()){
            return false;
        }
        File localFile=new File(LocalFilename);
        try {
            InputStream inputStream = new FileInputStream(localFile);
            if(transferListener!=null){
                transferListener.setSize(localFile.length());
            }
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.setCopyStreamListener(transferListener);
            // Stores under name in the current working directory; the server's success flag is
            // returned.
            boolean stored = ftpClient.storeFile(name, inputStream);
            ftpClient.setCopyStreamListener(null);
            inputStream.close();
            return stored;
        }catch (Exception e){
            traceError(e);
        }
        return false;
    }

    /**
     * Plays the error sound and logs the exception message under the FTP-failure string.
     */
    private void traceError(Exception e){
        Global.playError();
        Global.log(R.string.log_ftp_exchange_not_possible, e.getMessage(), true);
    }

    private boolean testConnection(){
        if(ftpClient==null||!ftpClient.isConnected()){
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteFile(String filename) {
        if(!testConnection()){
            return false;
        }
        try {
            // The server's delete result is not checked; true is returned unless an exception
            // occurs.
            ftpClient.deleteFile(filename);
        } catch (Exception e) {
            traceError(e);
            return false;
        }
        return true;
    }

    @Override
    public void setTransferListener(TransferListener listener) {
        this.transferListener=listener;
    }

    @Override
    public String getDirectory() {
        if(!testConnection()){
            // null means not connected, while "/" below is returned when the query throws.
            return null;
        }
        try {
            return ftpClient.printWorkingDirectory();
        } catch (Exception e) {
            traceError(e);
        }
        return "/";
    }

    @Override
    public void disconnect() {
        // After disconnecting, the client object remains but reports not connected, so the next
        // connect builds a new one.
        if(!testConnection()){
            return;
        }
        try {
            ftpClient.disconnect();
        } catch (Exception e) {
            Global.log(e);
        }
    }
}
