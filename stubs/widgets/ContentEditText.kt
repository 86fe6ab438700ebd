// Stand-in for a plugin's text field that receives rich content from the keyboard.
package widgets

import android.content.Context
import android.widget.EditText

class ContentEditText(context: Context) : EditText(context)
