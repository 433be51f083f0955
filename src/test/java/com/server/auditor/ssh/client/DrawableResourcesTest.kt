/*
 * Checks that the DrawableResources id table matches the app's drawable resources by both name and
 * value.
 */
package com.server.auditor.ssh.client

import app.ui.drawable.DrawableResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class DrawableResourcesTest {

    @Test
    fun everyIdNamesItsDrawable() {
        val resources = RuntimeEnvironment.getApplication().resources
        val fields = DrawableResources::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) }
        // 143 static fields are expected, so adding or removing an entry changes this count.
        assertEquals(143, fields.size)
        for (field in fields) {
            val id = field.getInt(null)
            assertEquals(field.name, resources.getResourceEntryName(id))
            // Each id must be the entry named like its field and must equal the R.drawable field
            // of that name.
            assertEquals(R.drawable::class.java.getField(field.name).getInt(null), id)
        }
        for (id in listOf(DrawableResources.abc_vector_test, DrawableResources.design_password_eye,
                DrawableResources.design_bottom_navigation_item_background)) {
            // Three of the ids must also load as drawables under the application theme.
            assertNotNull(resources.getDrawable(id, RuntimeEnvironment.getApplication().theme))
        }
    }
}
