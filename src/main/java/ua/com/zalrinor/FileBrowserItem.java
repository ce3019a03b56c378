/*
 * Holds one entry of a file browser list, adding a type code, path, parent path, full path and
 * root-location flag to BaseListItem. Type starts as IS_NA and setType accepts any int. All three
 * path fields are set separately and none is derived from the others.
 */
package ua.com.zalrinor;

public class FileBrowserItem extends BaseListItem {

    /**
     * The type codes run from 50 to 54. Only the distinct values matter.
     */
    public static final int IS_NA = 50;
    public static final int IS_A_FILE = 51;
    public static final int IS_DIRECTORY = 52;
    public static final int IS_GOTO_PARENT_DIR = 53;
    public static final int IS_ROOT_DIR = 54;

    private String path;
    private String parentPath;
    /**
     * Set only through setFullPath; not built from path and parentPath.
     */
    private String fullPath;

    /**
     * False unless setRootLocation sets it.
     */
    private boolean isRootLocation = false;

    /**
     * Holds one of the IS_ codes; IS_NA until setType is called.
     */
    private int Type = IS_NA;




    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setPath(String path){
        this.path = path;
    }

    public String getPath(){
        return path;
    }

    public void setParentPath(String parentPath){
        this.parentPath = parentPath;
    }

    public String getParentPath(){
        return parentPath;
    }


    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public boolean isRootLocation() {
        return isRootLocation;
    }

    public void setRootLocation(boolean rootLocation) {
        isRootLocation = rootLocation;
    }
}
