// Stand-in for androidx.core's compat helpers: content info builders, foreground services and receiving content.
package compat

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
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

    override fun build(): Any = ContentInfo.Builder(clip!!, source).setLinkUri(link).setExtras(bundle).build()
}

object ContextServices {
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}

object ViewContent {
    /** Hands the content to the view; returns what the view did not take. */
    fun performReceiveContent(view: View, content: Any): Any? = view.performReceiveContent(content as ContentInfo)
}
