/*
 * Constants only. Preference keys here lack the "flutter." prefix, which PreferencesManager adds;
 * the ARG_ keys name entries in the argument maps sent with the init and dispose calls.
 */
package locator

/**
 * Names shared with the Dart side: channels, methods, argument keys and stored preference keys.
 */
object Keys {
    const val CHANNEL_ID = "driver_mode"
    const val ACTION_SHUTDOWN_RIDO = "com.ixmenia.action.SHUTDOWN"

    const val BACKGROUND_CHANNEL_ID = "com.ixmenia/background"
    const val METHOD_INIT = "init"
    const val METHOD_DISPOSE = "dispose"
    const val ARG_INIT_CALLBACK = "init_callback"
    const val ARG_INIT_DATA = "init_data"
    const val ARG_DISPOSE_CALLBACK = "dispose_callback"

    const val INIT_CALLBACK_HANDLE_KEY = "init_callback_handle"
    const val INIT_DATA_KEY = "init_data"
    const val DISPOSE_CALLBACK_HANDLE_KEY = "dispose_callback_handle"
}
