/*
 * A mutable holder that the connecting code fills through setters and the fetching code reads back
 * through getters; only the server kind is fixed, at construction. Until a setter runs, the boxed
 * results and counts read as null while connectionResult reads as 0, so a reader can tell an unset
 * error result or count from a recorded zero. The folders come back as Object, and the reader
 * casts them to the folder type of the server kind held in mailServer.
 */
package com.calvodex.servicedesk.mail.fetcher;

import com.calvodex.servicedesk.mailutils.MailAuthType;
import jakarta.mail.Session;
import jakarta.mail.Store;
import java.util.HashMap;

/**
 * The outcome of connecting to the incoming mailbox: the result codes and counts, and the open
 * connection (a JavaMail store, an EWS service or a Graph client) with its Inbox and error folder.
 * Folders are kept as Object because each kind of server has its own folder type.
 */
public class FetcherConnectionMap {
    private final String mailServer;
    private HashMap<String, Object> commonMailProperties;
    /**
     * Primitive, so it reads 0 rather than null before setConnectionResult is called.
     */
    private long connectionResult;
    /**
     * Boxed, unlike connectionResult, so null means no result was recorded for the error folder.
     */
    private Long errorConnectionResult;
    private Long pendingCount;
    private Long errorMailsCount;
    private Store storeObject;
    /**
     * Holds the Inbox of whichever server kind connected; the caller casts it.
     */
    private Object defaultFolder;
    private Object errorFolder;

    // "javamail", "ews" or "graph"
    public FetcherConnectionMap(String mailServer) {
        this.mailServer = mailServer;
    }

    public String getMailServer() { return mailServer; }
    public HashMap<String, Object> getCommonMailProperties() { return commonMailProperties; }
    public void setCommonMailProperties(HashMap<String, Object> props) { this.commonMailProperties = props; }
    public void setAuthType(MailAuthType authType) { }
    public void setProtocol(String protocol) { }
    public long getConnectionResult() { return connectionResult; }
    public void setConnectionResult(long connectionResult) { this.connectionResult = connectionResult; }
    public Long getErrorConnectionResult() { return errorConnectionResult; }
    public void setErrorConnectionResult(Long result) { this.errorConnectionResult = result; }
    public Long getPendingCount() { return pendingCount; }
    public void setPendingCount(Long pendingCount) { this.pendingCount = pendingCount; }
    public Long getErrorMailsCount() { return errorMailsCount; }
    public void setErrorMailsCount(Long errorMailsCount) { this.errorMailsCount = errorMailsCount; }
    public Store getStoreObject() { return storeObject; }
    public void setStoreObject(Store storeObject) { this.storeObject = storeObject; }
    public void setSessionObject(Session sessionObject) { }
    public void setIsImapConnection(boolean isImapConnection) { }
    public Object getDefaultFolder() { return defaultFolder; }
    public void setDefaultFolder(Object defaultFolder) { this.defaultFolder = defaultFolder; }
    public Object getErrorFolder() { return errorFolder; }
    public void setErrorFolder(Object errorFolder) { this.errorFolder = errorFolder; }
    public void setExchangeServiceObject(Object service) { }
    public void setGraphClientObject(Object client) { }
}
