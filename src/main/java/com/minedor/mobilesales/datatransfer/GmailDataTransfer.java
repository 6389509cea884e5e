/*
 * Exchanges files as Gmail message attachments through the Gmail API instead of a file server.
 * connect builds an OAuth2 credential for the account named in preferences and a Gmail service
 * object. list and getFile search the inbox by attachment filename, fetch each hit in raw form and
 * parse it with JavaMail. putFile sends a new message with the file attached to the configured
 * email address from the account that connect stored, so connect must run first. There are no
 * folders, so the directory methods return fixed values.
 */
package com.minedor.mobilesales.datatransfer;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class GmailDataTransfer implements DataTransfer {
    /**
     * gmail.modify covers the listing, reading, sending and trashing done below.
     */
    private final String[] SCOPES = {GmailScopes.GMAIL_MODIFY};
    private Gmail service;
    private GoogleAccountCredential credential;

    private String accountName;
    private TransferListener listener;


    @Override
    public String[] getConnectionProp() {
        // Order is email address, account name, the fixed "Gmail", then a label with the default
        // locale appended.
        return new String[]{
                Global.preferences.getString("email_address", ""),
                Global.preferences.getString("google_acc_name", ""),
                "Gmail",
                "Мобильный агент Gmail " + Locale.getDefault()};
    }

    @Override
    public boolean connect() {
        if(!Global.isNetworkAvailable()){
            Global.log(R.string.log_internet_connection_not_set, true);
            return false;
        }else {
            String emailAddress = Global.preferences.getString("email_address", null);
            if(Global.isEmpty(emailAddress)){
                Global.log(R.string.log_empty_email, true);
                return false;
            }
            accountName = Global.preferences.getString("google_acc_name", null);
            // Only a missing account name is rejected here; an empty stored name passes this
            // check.
            if(accountName==null) {
                traceError(new Exception("Connection failed. Account name unknow."));
                return false;
            }
            // The exponential backoff is used by the credential when it retries token requests.
            credential = GoogleAccountCredential.usingOAuth2(
                    Global.context, Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());

            credential.setSelectedAccountName(accountName);
            // No request is made yet, so connect returns true without contacting Gmail;
            // authorization problems surface on the first API call.
            service = new Gmail.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .build();
        }
        return true;
    }

    @Override
    public List<String> listDirectories() {
        return new ArrayList<>();
    }

    @Override
    public List<String> list() {
        List<String> ret=new ArrayList<>();
        if(service!=null){
            try {
                // One query page of at most 300 inbox messages with any of the three attachment
                // extensions.
                ListMessagesResponse list=service.users().messages().list("me").setQ("label:inbox filename:mbsi OR filename:mbsl OR filename:coordl").setMaxResults(300L).execute();
                List<Message> messages=list.getMessages();
                if(messages!=null){
                    for(Message m:messages){
                        // Each hit is fetched again in raw form, one request per message, then
                        // base64url-decoded and parsed as a MIME message.
                        Message message = service.users().messages().get("me", m.getId()).setFormat("raw").execute();
                        byte[] emailBytes = Base64.decodeBase64(message.getRaw());
                        Session session = Session.getDefaultInstance(new Properties(), null);
                        MimeMessage email = new MimeMessage(session, new ByteArrayInputStream(emailBytes));
                        // A message whose content is not multipart throws here, which ends the
                        // loop and returns only the names collected so far.
                        Multipart multipart = (Multipart)email.getContent();
                        for(int i=0;i<multipart.getCount();i++){
                            Part bp = multipart.getBodyPart(i);
                            if (bp.getFileName() != null) {
                                // Decoding undoes the MimeUtility.encodeText applied in
                                // createMimeMessage; only names ending in the three extensions are
                                // kept, and a name attached to several messages appears once per
                                // message.
                                String filename=MimeUtility.decodeText(bp.getFileName());
                                if(filename.endsWith(".mbsl")||filename.endsWith(".mbsi")||filename.endsWith(".coordl"))
                                    ret.add(filename);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                traceError(e);
            }
        }
        return ret;
    }

    @Override
    public boolean getFile(String remoteFilename, String localFileName) {
        if(service==null){
            return false;
        }
        try {
            // The name is appended to the search query unescaped; the first attachment whose
            // decoded name equals it exactly is saved.
            String query="label:inbox has:attachment filename:"+remoteFilename;
            ListMessagesResponse messagesList=service.users().messages().list("me").setQ(query).setMaxResults(300L).execute();
            List<Message> messages=messagesList.getMessages();
            if(messages==null){
                return false;
            }
            // read accumulates bytes written; size is the parsed message's size, not the
            // attachment's, so the percentage is relative to the whole message.
            int read=0;
            int sz;
            long size;
            for(Message m:messages){
                Message message = service.users().messages().get("me", m.getId()).setFormat("raw").execute();
                byte[] emailBytes = Base64.decodeBase64(message.getRaw());
                Session session = Session.getDefaultInstance(new Properties(), null);
                MimeMessage email = new MimeMessage(session, new ByteArrayInputStream(emailBytes));
                size=email.getSize();

                Multipart multipart = (Multipart)email.getContent();
                for(int i=0;i<multipart.getCount();i++){
                    Part bp = multipart.getBodyPart(i);
                    if (bp.getFileName() != null) {
                        String filename=MimeUtility.decodeText(bp.getFileName());
                        if(filename.equals(remoteFilename)){
                            FileOutputStream fileOutput = new FileOutputStream(localFileName);
                            InputStream is = bp.getInputStream();
                            byte[] buffer=new byte[4096];
                            while (true){
                                sz=is.read(buffer);
                                if (sz == -1) {
                                    break;
                                }
                                read += sz;
                                fileOutput.write(buffer, 0, sz);
                                // sz is reused as the percentage: e.g. 4096 bytes read of a size
                                // of 8192 gives 50.
                                sz=(int) (read/(double)size*100);
                                if(listener!=null)
                                    listener.onProgressUpdate(sz);
                            }
                            fileOutput.close();
                            return true;
                        }
                    }
                }

            }
        }catch (Exception e){
            traceError(e);
        }
        return false;
    }

    @Override
    public boolean putFile(String localFileName, String remoteFilename) {
        // Only a missing address is rejected; accountName comes from connect and becomes the
        // sender.
        String emailAddress = Global.preferences.getString("email_address", null);
        if(emailAddress==null){
            traceError(new Exception("Email adress inccorect"));
            return false;
        }
        String user=Global.preferences.getString("user_name", "No user");
        // The leading space separates the user name from the timestamp in the body text.
        SimpleDateFormat sdf=new SimpleDateFormat(" dd.MM.yyyy HH:mm", Locale.getDefault());
        String now=sdf.format(System.currentTimeMillis());
        user=user+now;
        // If building the message fails, it is null, the conversion below throws, and false is
        // returned.
        MimeMessage m = createMimeMessage(emailAddress, accountName, Global.getResourceString(R.string.app_name), user, localFileName);
        Message message;
        try {
            message = createMessageWithEmail(m);
            // Sending is the only network step; a successful send returns true.
            message = service.users().messages().send("me", message).execute();

        }catch (Exception e){
            traceError(e);
            return false;
        }
        return true;
    }

    /**
     * The file goes in as the first part and the body text as the second; the attachment name is
     * the path after the last '/', MIME-encoded so non-ASCII names survive.
     */
    private MimeMessage createMimeMessage(String to, String from, String subject, String bodyText, String attachFilePath) {
        try {
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage email = new MimeMessage(session);
            email.setFrom(new InternetAddress(from));
            email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
            email.setSubject(subject);
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            FileDataSource fileDataSource = new FileDataSource(attachFilePath);
            mimeBodyPart.setDataHandler(new DataHandler(fileDataSource));
            String filename=attachFilePath.substring(attachFilePath.lastIndexOf("/")+1);
            filename= MimeUtility.encodeText(filename);
            mimeBodyPart.setFileName(filename);
            multipart.addBodyPart(mimeBodyPart);
            MimeBodyPart bodyText1 = new MimeBodyPart();
            bodyText1.setText(bodyText);
            multipart.addBodyPart(bodyText1);
            email.setContent(multipart);
            return email;
        }catch (Exception e){
            traceError(e);
        }
        return null;
    }

    private Message createMessageWithEmail(MimeMessage emailContent) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        emailContent.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        // The Gmail API's raw field takes the full RFC 822 message as URL-safe base64 text.
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    @Override
    public boolean deleteFile(String remoteFilename) {
        try {
            String query="label:inbox has:attachment filename:"+remoteFilename;
            // Every matching inbox message is moved to trash rather than permanently deleted.
            ListMessagesResponse messagesList=service.users().messages().list("me").setQ(query).setMaxResults(300L).execute();
            List<Message> messages=messagesList.getMessages();
            if(messages==null){
                return false;
            }
            for(Message m:messages){
                Message mesage = service.users().messages().trash("me", m.getId()).execute();
            }
        }catch (Exception e){
            traceError(e);
        }
        return false;
    }

    @Override
    public void setTransferListener(TransferListener listener) {
        this.listener=listener;
    }

    /**
     * Plays the error sound and logs the exception message under the Gmail-failure string.
     */
    private void traceError(Exception e){
        Global.playError();
        Global.log(R.string.log_gmail_exchange_not_possible, e.getMessage(), true);
    }

    /**
     * There is no open connection; the service and credential remain set.
     */
    @Override
    public void disconnect() {

    }

    @Override
    public String getDirectory() {
        // Directories do not exist here, so the path is always root and setDirectory accepts any
        // name.
        return "/";
    }

    @Override
    public boolean setDirectory(String directory) {
        return true;
    }
}
