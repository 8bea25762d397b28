/*
 * Cross-checks the generated R class against the resource table that Robolectric loads. For each
 * field of every inner class except styleable, it looks the name up under its type and reads the
 * name back from the number. A field is skipped only when both lookups miss. The final count makes
 * sure at least one resource was actually checked.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Every resource the project defines has the number that R.java gives its name: no number of
     * R.java names another resource, and no defined name resolves to another number.
     */
    @Test
    public void everyDefinedResourceHasItsRJavaNumber() throws Exception {
        Resources res = Device.app().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            // styleable holds int arrays and attribute indices, not resource numbers; getInt on an
            // array field would throw.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                int number = field.getInt(null);
                // Zero when no resource of that name and type exists in the app's package.
                int found = res.getIdentifier(field.getName(), type.getSimpleName(), Device.app().getPackageName());
                String name = null;
                try {
                    name = res.getResourceEntryName(number);
                } catch (Resources.NotFoundException e) {
                    // not defined by the project
                }
                // A hit on either side means the project defines it, so both must agree. A name
                // that resolves to another number fails the first check, and a number naming
                // another entry fails the second.
                if (found != 0 || name != null) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), number, found);
                    assertEquals(field.getName(), name);
                    defined++;
                }
            }
        }
        // Fails if every field was skipped, for example when no resources loaded at all.
        assertTrue(defined > 0);
    }
}
