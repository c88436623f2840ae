/*
 * Checks the resource numbers held in code against the generated R class, and checks that every
 * layout in R.layout inflates.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every written resource that ResourceIds names has the number ResourceIds gives it. */
    @Test
    public void resourceIdsMatchR() throws Exception {
        // Each nested group maps to an R inner class by name. For example, BooleanResources loses
        // "Resources", is lowercased to "boolean" and becomes "bool". StyleableResources becomes
        // "styleable", which is checked against R.attr.
        int checked = 0;
        for (Class<?> group : ResourceIds.class.getDeclaredClasses()) {
            String type = group.getSimpleName().replace("Resources", "").toLowerCase()
                    .replace("boolean", "bool");
            if (type.equals("styleable")) {
                type = "attr";
            }
            Class<?> r = Class.forName("it.claudio.chimera.volume.R$" + type);
            for (Field field : group.getFields()) {
                // Only int fields are compared, so the styleable arrays are skipped. Fields
                // prefixed SeekBarPreference_ are skipped by name, so they are never looked up in
                // R.attr.
                if (field.getType() != int.class || field.getName().startsWith("SeekBarPreference_")) {
                    continue;
                }
                try {
                    assertEquals(type + "." + field.getName(), field.getInt(null), r.getField(field.getName()).getInt(null));
                    checked++;
                } catch (NoSuchFieldException notWritten) {
                    // resources that no code uses are not written
                }
            }
        }
        // The styleable array is checked on its own: its first entry must be the attr id of max.
        assertEquals(ResourceIds.StyleableResources.SeekBarPreference[0], R.attr.max);
        // The lower bound stops the test from passing while comparing almost nothing, for example
        // if most fields fell into the NoSuchFieldException branch.
        assertTrue(checked > 250);
    }

    /** Every screen, overlay, notification and widget layout inflates. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A FrameLayout parent lets the root layout parameters resolve, while attachToRoot false
        // keeps the view detached. A failure reports the layout's field name.
        for (Field field : R.layout.class.getFields()) {
            assertNotNull(field.getName(), LayoutInflater.from(context).inflate(field.getInt(null), new FrameLayout(context), false));
        }
    }
}
