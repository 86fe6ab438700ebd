// Stand-in for androidx.core's InputContentInfoCompat over the platform InputContentInfo.
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/**
 * Unlike InputContentInfoCompat, this stub has no releasePermission.
 */
class InputContentHolder(private val info: InputContentInfo) {
    val description: ClipDescription get() = info.description

    fun getContentUri(): Uri = info.contentUri

    fun getLinkUri(): Uri? = info.linkUri

    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info
}
