/*
 * Defines the result codes used in ResultObj and turns an error code into a short toast for the
 * user. RESULT_DONE is 0, the same value the response parsers treat as server success. Non-zero
 * server codes are passed through in the same int, so they reach dealResultError alongside these
 * constants.
 */
package com.calrelix.pcp.mdm;

import android.content.Context;
import android.widget.Toast;

import com.elvazo.pcp.parent.R;
import com.calrelix.pcp.parent.Util;

public class TransHelper {
    public static final int RESULT_DONE = 0;// ok
    public static final int RESULT_ERR_UNKNOWN = 1;
    public static final int RESULT_LOADING = 2;//loading
    public static final int RESULT_ERR_NET_GENERAL = 3;
    public static final int RESULT_ERR_NET_DOWN = 4;//error occurred during http connection
    public static final int RESULT_ERR_NET_TIMEOUT = 5;//socket timeout
    public static final int RESULT_ERR_NET_NULL_RESP = 6;
    public static final int RESULT_ERR_SVR_GENERAL = 7;
    public static final int RESULT_ERR_NULL_POINTER_EXCEPTION = 8;
    public static final int RESULT_ERR_SVR_JOSON_SYNTAX_EXCEPTION = 9;
    public static final int RESULT_UPLOAD_MEDIA_FAILED = 16;
    public static final int RESULT_AUTH_FAILED = 17;

    /**
     * Toast.makeText needs a thread with a Looper, so this is to be called from such a thread, for
     * example the main thread.
     */
    public static void dealResultError(final int result, final Context context) {
        switch (result) {
            case RESULT_ERR_NET_TIMEOUT:
                Toast.makeText(context, R.string.error_network_timeout,
                        Toast.LENGTH_SHORT).show();
                break;
            case RESULT_ERR_NET_DOWN:
                Toast.makeText(context, R.string.error_network_link,
                        Toast.LENGTH_SHORT).show();
                break;
            case RESULT_ERR_SVR_JOSON_SYNTAX_EXCEPTION:
                Toast.makeText(context, R.string.error_parse_error,
                        Toast.LENGTH_SHORT).show();
                break;
            case RESULT_ERR_NET_NULL_RESP:
                Toast.makeText(context, R.string.error_result_empty,
                        Toast.LENGTH_SHORT).show();
                break;
            // Every other code, including RESULT_AUTH_FAILED, RESULT_DONE and codes from the
            // server, is logged and shown as the unknown-error message.
            default:
                Util.log("error result === > " + result);
                Toast.makeText(context, R.string.error_unknown,
                        Toast.LENGTH_SHORT).show();
                break;

        }
    }
}
