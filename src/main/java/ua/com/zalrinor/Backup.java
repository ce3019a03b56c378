/*
 * Serializable list item for one backup file: its path, a storage kind from the STORED_ constants,
 * a last-modified time, a deleted flag and a Uri that is not serialized.
 */
package ua.com.zalrinor;

import android.net.Uri;

import java.io.Serializable;

public class Backup extends BaseListItem implements Serializable {

    public final static int STORED_LOCAL = 0;
    public final static int STORED_SD = 1;
    public final static int STORED_CLOUD = 2;
    public final static int NOT_STORED = -1;


    private String Path = "";
    /**
     * Stays NOT_STORED until setType assigns one of the storage codes.
     */
    private int Type = NOT_STORED;
    private long LastModified = 0;

    private boolean fileDeleted = false;

    /**
     * transient, so Java serialization skips it and it is null after deserialization. It must be
     * set again through setUri.
     */
    private transient Uri Uri;


    /**
     * Leaves path empty, type NOT_STORED and time zero, and marks the item unchecked.
     */
    public Backup() {
        setChecked(false);
    }

    public Backup(int serial_num, String name, String address, String path) {
        super(serial_num, name, address, false);
        setPath(path);
    }

    public long getLastModified() {
        return LastModified;
    }

    public void setLastModified(long lastModified) {
        LastModified = lastModified;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        this.Path = path;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public boolean isFileDeleted() {
        return fileDeleted;
    }

    public void setFileDeleted(boolean fileDeleted) {
        this.fileDeleted = fileDeleted;
    }

    public android.net.Uri getUri() {
        return Uri;
    }

    public void setUri(android.net.Uri uri) {
        this.Uri = uri;
    }
}
