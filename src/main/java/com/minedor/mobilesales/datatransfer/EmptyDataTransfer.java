package com.minedor.mobilesales.datatransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The transport when no connection type is set in the settings: it connects nowhere,
 * lists nothing and every file operation fails.
 */
public class EmptyDataTransfer implements DataTransfer {

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public List<String> listDirectories() {
        return new ArrayList<>();
    }

    @Override
    public List<String> list() {
        return new ArrayList<>();
    }

    @Override
    public boolean setDirectory(String directory) {
        return false;
    }

    @Override
    public String getDirectory() {
        return "/";
    }

    @Override
    public boolean getFile(String remoteFileName, String localFileName) {
        return false;
    }

    @Override
    public boolean putFile(String localFileName, String remoteFileName) {
        return false;
    }

    @Override
    public boolean deleteFile(String remoteFileName) {
        return false;
    }

    @Override
    public void setTransferListener(TransferListener listener) {
    }

    @Override
    public String[] getConnectionProp() {
        return new String[0];
    }

    @Override
    public void disconnect() {
    }
}
