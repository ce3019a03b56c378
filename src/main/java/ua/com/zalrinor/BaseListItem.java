/*
 * Holds one list entry's id, name, description and checked flag, and is serializable so an entry
 * can be passed whole; Contact builds on it.
 */
package ua.com.zalrinor;

import android.util.Log;

import java.io.Serializable;

public class BaseListItem implements Serializable {
    private long Id = 0;
    private String Name = "";
    private String Description = "";
    private boolean Checked = false;

    public BaseListItem() {}
    public BaseListItem(long id, String name, String description, boolean checked) {
        setId(id);
        setName(name);
        setDescription(description);
        setChecked(checked);
    }

    public long getId() { return Id; }
    public String getName() { return Name; }
    public String getDescription() { return Description; }

    public void setId(long id) { Id = id; }

    /**
     * Removes every BOM character before storing the name. A null name makes replace throw, so
     * Name becomes a single space and the failure is logged.
     */
    public void setName(String name) {
        try {
            name = name.replace(Character.toString(StringHelper.BOM), StringHelper.EMPTY);
            Name = name;
        } catch (Exception e) {
            Name = " ";
            Log.d("MY_LOGS", "Can't setName " + name);
        }
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setChecked(boolean checked) { Checked = checked; }

    public boolean isChecked() { return Checked; }

    /**
     * Maps the checked flag to 1 when checked and 0 otherwise.
     */
    public int isCheckedInt() {
        return (Checked)? 1 : 0;
    }
}
