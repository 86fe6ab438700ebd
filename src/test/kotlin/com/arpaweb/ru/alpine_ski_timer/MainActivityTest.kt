/*
 * Launches MainActivity under Robolectric with a deep link and expects the first initialLink call
 * on the deep-link channel to return that link, a second call to return null, and any other method
 * to answer notImplemented.
 */
package com.arpaweb.ru.alpine_ski_timer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun initialLinkIsHandedOutOnceThenNull() {
        val activity = launch("alpineskitimer://training/42")
        assertEquals("alpineskitimer://training/42", activity.call(MainActivity.DEEP_LINK, "initialLink").value)
        assertNull(activity.call(MainActivity.DEEP_LINK, "initialLink").value)
        assertEquals("notImplemented", activity.call(MainActivity.DEEP_LINK, "other").error)
    }
}
