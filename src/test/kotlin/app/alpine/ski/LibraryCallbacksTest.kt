/*
 * Robolectric tests checking that TimerCallbackHandler forwards each callback to the object it
 * wraps. Committed input content reaches an edit text, push objects supply a device id and
 * segments, and apply reads the last known location. Success codes reach their own callbacks,
 * completions count down a latch, and create returns the wrapped object.
 */
package app.alpine.ski

import android.content.ClipDescription
import android.location.*
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.inputmethod.InputContentInfo
import com.vk.push.core.feature.FeatureManagerImpl
import com.vk.push.core.remote.config.omicron.*
import components.InstanceContainer
import holders.TaggedHolder
import inputcontent.InputContentHolder
import io.appmetrica.analytics.location.impl.LastKnownLocationReader
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import listeners.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import taskactions.SuccessAction
import taskcallbacks.SuccessForwarder
import widgets.ContentEditText

@RunWith(RobolectricTestRunner::class)
class LibraryCallbacksTest {
    // The grant token requestPermission takes.
    private fun InputContentInfo.token(take: () -> Unit) {
        val type = Class.forName("com.android.internal.inputmethod.IInputContentUriToken")
        // Replaces the info's private token with a proxy, so requestPermission runs take; a take
        // that throws stands for a refused grant.
        ReflectionHelpers.setField(this, "mUriToken", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> take(); null })
    }

    @Test
    fun commitRequestsPermissionAndEditTextReceives() {
        val edit = ContentEditText(RuntimeEnvironment.getApplication())
        var got: ContentInfo? = null
        // Returning null tells the view the listener consumed all the content.
        edit.setOnReceiveContentListener(arrayOf("image/*")) { _, c -> got = c; null }
        val info = InputContentInfo(Uri.parse("content://a/1"), ClipDescription("", arrayOf("image/png")), null)
        var taken = 0
        info.token { taken++ }
        val holder = TaggedHolder(0, InputContentHolder(info))
        val opts = Bundle().apply { putInt("k", 1) }
        val handler = TimerCallbackHandler(0, edit)
        // Flag 1 asks for the read-URI grant, so the token's take runs once before the content is
        // delivered.
        assertTrue(handler.onCommitContent(holder, 1, opts))
        // The caller's options bundle keeps only its own key afterwards, so the handler must not
        // add its extras to it.
        assertEquals(setOf("k"), opts.keySet())
        val extras = got!!.extras!!
        assertEquals(1, extras.getInt("k"))
        // The info travels in the extras under the androidx key as the same instance.
        assertSame(info, extras.getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", InputContentInfo::class.java))
        assertEquals(1, taken)
        got = null
        // A SecurityException from the grant makes the commit return false and deliver nothing.
        info.token { throw SecurityException() }
        assertFalse(handler.onCommitContent(holder, 1, opts))
        assertNull(got)
    }

    @Test
    fun vkGivesDeviceIdAndSegmentsAfterInit() {
        // The lambda given to FeatureManagerImpl supplies the id the handler returns.
        assertEquals("d1", TimerCallbackHandler(0, FeatureManagerImpl { "d1" }).getDeviceId())
        val omicron = Omicron()
        val handler = TimerCallbackHandler(0, omicron)
        // getSegments throws until init stores data, then returns exactly that map.
        assertThrows(IllegalStateException::class.java) { handler.getSegments() }
        omicron.init(Data(mapOf("g" to "b")))
        assertEquals(mapOf("g" to "b"), handler.getSegments())
    }

    @Test
    fun applyGivesLastKnownLocation() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        val location = Location("gps")
        shadowOf(manager).setLastKnownLocation("gps", location)
        // The handler returns what the manager holds as the last known location for the reader's
        // provider.
        assertEquals(location, TimerCallbackHandler(0, LastKnownLocationReader("gps")).apply(manager))
    }

    @Test
    fun eachSuccessCodeReachesItsOwnCallback() {
        val got = mutableListOf<Any?>()
        val targets = listOf(CredentialTaskCallback(got::add), CredentialResultCallback(got::add), SuccessForwarder(got::add), SuccessForwarder(got::add), SuccessAction(got::add))
        // Each code is paired with a different target, and each onSuccess(code) must reach only
        // its own target, so got lists the codes in order. Two separate SuccessForwarders take 10
        // and 12.
        listOf(6, 7, 10, 12, 13).zip(targets).forEach { (code, target) -> TimerCallbackHandler(code, target).onSuccess(code) }
        assertEquals(listOf(6, 7, 10, 12, 13), got)
    }

    @Test
    fun completionCountsDownAndCreateGivesSameInstance() {
        val latch = CountDownLatch(2)
        val handler = TimerCallbackHandler(0, latch)
        // Both a null and a non-null throwable count the latch down, so the two calls take it from
        // 2 to 0.
        handler.onComplete(null as Throwable?)
        handler.onComplete(Exception())
        assertEquals(0, latch.count)
        // create ignores the container and returns the wrapped latch every time.
        repeat(2) { assertSame(latch, handler.create(object : InstanceContainer {})) }
    }
}
