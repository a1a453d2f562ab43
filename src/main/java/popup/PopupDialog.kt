package popup

import android.app.Dialog
import android.content.Context

/** The plain dialog that hosts a popup fragment's view. */
class PopupDialog(context: Context) : Dialog(context)
