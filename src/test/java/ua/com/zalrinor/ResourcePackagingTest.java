/*
 * Walks src/main/res, relative to the working directory, and lists each resource it defines as
 * "type/name": tags in values folders through VALUE, the file name in other folders, and any @+id/
 * found in any file. Each entry that has a field in R is looked up by reflection and must resolve
 * through Resources to the same type and name.
 */
package ua.com.zalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every resource that res/ defines is packaged under the id that the hand-written R gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePackagingTest {

    /**
     * Group 1 is the tag, group 2 the type of an item tag, group 3 the name; dots are allowed, as
     * in style names.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string|color|dimen|bool|style|string-array|item type=\"(\\w+)\")\\s+name=\"([\\w.]+)\"");
    private static final Pattern MADE_ID = Pattern.compile("@\\+id/(\\w+)");

    @Test
    public void rIdsResolveToTheirResources() throws Exception {
        Map<String, String> defined = new LinkedHashMap<>();
        for (File folder : new File("src/main/res").listFiles()) {
            // The qualifier is dropped, e.g. drawable-xhdpi gives drawable, so the variants of one
            // file share a single key in the map.
            String type = folder.getName().split("-")[0];
            for (File file : folder.listFiles()) {
                String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        // string-array maps to array, and an item tag with type="id" and name x
                        // gives id/x.
                        String kind = m.group(2) != null ? m.group(2) : m.group(1).replace("string-array", "array");
                        defined.put(kind + "/" + m.group(3), kind);
                    }
                } else {
                    // The extension is dropped, e.g. fab_open.xml in anim becomes anim/fab_open.
                    defined.put(type + "/" + file.getName().split("\\.")[0], type);
                }
                Matcher ids = MADE_ID.matcher(text);
                while (ids.find()) {
                    defined.put("id/" + ids.group(1), "id");
                }
            }
        }
        // Proves the res folder was found and read from this working directory.
        assertTrue(defined.containsKey("anim/fab_open"));
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Map.Entry<String, String> e : defined.entrySet()) {
            String name = e.getKey().substring(e.getKey().indexOf('/') + 1);
            Class<?> kind = Class.forName(R.class.getName() + "$" + e.getValue());
            int id;
            try {
                // R names dotted resources with underscores, e.g. a style A.B is the field A_B.
                id = kind.getField(name.replace('.', '_')).getInt(null);
            } catch (NoSuchFieldException notInR) {
                continue; // an id that only a layout makes for itself
            }
            assertEquals(e.getKey(), e.getKey(), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            checked++;
        }
        // At least one resource must have been compared.
        assertTrue(checked > 0);
    }
}
