// Stand-in for androidx.core's compat helpers: content info builders, foreground services and receiving content.
package compat

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.View

interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): Any
}

class ContentInfoBuilder31(clip: ClipData, source: Int) : ContentInfoBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): Any = builder.build()
}

class ContentInfoBuilderLegacy : ContentInfoBuilder {
    var clip: ClipData? = null
    var source = 0
    private var link: Uri? = null
    private var bundle: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        link = uri
    }

    override fun setExtras(extras: Bundle?) {
        bundle = extras
    }

    /** Before API 31 there is no platform ContentInfo: the builder itself carries the content. */
    override fun build(): Any = this
}

object ContextServices {
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}

object ViewContent {
    /** Hands the content to the view; returns what the view did not take (all of it before API 31, where views can't receive). */
    fun performReceiveContent(view: View, content: Any): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) view.performReceiveContent(content as ContentInfo) else content
}
