/*
 * Adds to the entity response what a download needs: file path, file name, content type and
 * length, which callers read through getters. Path and name are fixed at construction, while
 * content type and length are set afterwards. The authentication id, cache control and delete flag
 * are final constants, so every instance answers null, null and false.
 */
package com.calvodex.sdpod.v3api;

/**
 * The response of a download: the file the servlet streams to the client. The files served here
 * are stored plain (no protected zip, so no authentication id), are not cached by the client and
 * are kept after the download.
 */
public class FileResponse extends EntityOrRelationshipResponse
{
    private final String filePath;
    private final String fileName;
    private String contentType;
    private final String authenticationID = null;
    /**
     * Stays zero until setFileLength is called.
     */
    private int fileLength;
    private final String cacheControl = null;
    private final boolean toDelete = false;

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

    public boolean isToDelete()
    {
        return toDelete;
    }
}
