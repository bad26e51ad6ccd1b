/*
 * Record filled from disk and MediaStore and sent to Dart as Gson JSON, then read back for
 * thumbnails. ModifiedDate is in milliseconds.
 */
package com.cyberia.app.android.filecategory;

public class FileInfo {
    public   String fileName;
    public   String filePath;
    public   long fileSize;
    public   long ModifiedDate;
    public   boolean IsDir;
    public   boolean canRead;
    public   boolean canWrite;
    public   boolean isHidden;
    public  int duration;
    public   String fileType;
}
