/*
 * Mutable pair of a child position and a long unit id, set by the constructor and changeable
 * through setters.
 */
package ua.com.zalrinor;

public class TabIndexes {

    TabIndexes(int aChildPosition, long aUnit_id)
    {
        childPosition = aChildPosition;
        unit_id = aUnit_id;
    }
    private int childPosition;
    private long unit_id;

    public int getChildPosition() {
        return childPosition;
    }
    public long getUnit_id() {
        return unit_id;
    }

    public void setChildPosition(int childPosition) {
        this.childPosition = childPosition;
    }
    public void setUnit_id(long unit_id) {
        this.unit_id = unit_id;
    }
}
