package com.calvodex.sdpod.v3api;

/**
 * The response of a download: the file the servlet streams to the client.
 */
public class FileResponse extends EntityOrRelationshipResponse
{
    private final String filePath;
    private final String fileName;
    private String contentType;
    private String authenticationID;
    private int fileLength;
    private String cacheControl;
    private boolean toDelete;

    public FileResponse(String name, String filePath, String fileName)
    {
        super(name);
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getAuthenticationID()
    {
        return authenticationID;
    }

    public void setAuthenticationID(String authenticationID)
    {
        this.authenticationID = authenticationID;
    }

    public int getFileLength()
    {
        return fileLength;
    }

    public void setFileLength(int fileLength)
    {
        this.fileLength = fileLength;
    }

    public String getCacheControl()
    {
        return cacheControl;
    }

    public void setCacheControl(String cacheControl)
    {
        this.cacheControl = cacheControl;
    }

    public boolean isToDelete()
    {
        return toDelete;
    }

    public void setToDelete(boolean toDelete)
    {
        this.toDelete = toDelete;
    }
}
