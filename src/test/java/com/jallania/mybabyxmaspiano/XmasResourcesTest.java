/*
 * Checks that every id in the checked-in R class names its resource. The test walks each nested
 * class of R and each public field, reads the field's static int, and asks the app's Resources for
 * that id's type and entry names. The type name must equal the class name and the entry name the
 * field name.
 */
package com.jallania.mybabyxmaspiano;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import com.jallania.AppRunner;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class XmasResourcesTest {

    /** The checked-in R.java must match the ids that aapt gave the packaged resources. */
    @Test
    public void everyCheckedInIdNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                // The fields are static, so getInt takes null.
                int id = f.getInt(null);
                assertEquals(type.getSimpleName() + "/" + f.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            }
        }
    }
}
