/*
 * Watches the SMS inbox and, on each change, takes the newest unread message whose body contains
 * the phrase in the query. It marks that message read, pulls a six-digit code out of its body and
 * sends the code to the given Handler as message 100. getDynamicPassword does the extraction and
 * can also be called on its own.
 */
package com.calrelix.pcp.parent.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsContentObserver extends ContentObserver {
	private Context mContext = null;
	private Handler mHandle;
	private Uri mUrl = Uri.parse("content://sms/inbox");// 收件箱内容

	public SmsContentObserver(Context myContext, Handler handler) {
		super(handler);
		this.mContext = myContext;
		this.mHandle = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

        Cursor cursor = null;

        try {
            // The selection keeps unread messages whose body holds the phrase. Sorting by _id
            // descending puts the newest first, so the first row moved to is the latest one.
            cursor = mContext.getContentResolver().query(mUrl,
									new String[]{"_id", "address",
									"read", "body" },
									"body like ? and read=?",
									new String[]{"%成长守护%", "0" }, "_id desc");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                ContentValues values = new ContentValues();
                values.put("read", "1");
                // Marking the row read before going on means later change notifications no longer
                // match the read=0 filter, so the same message is not passed on twice.
                mContext.getContentResolver().update(mUrl, values, " _id=?",
									new String[]{"" + cursor.getInt(0)});// 修改短信为已读模式
                // 短信内容 body
                String body = cursor.getString(cursor
									.getColumnIndex("body"));

                String pwd = getDynamicPassword(body);

                // 发送消息,handlemessage 中更新ui
                Message message = Message.obtain(mHandle, 100, pwd);
                message.sendToTarget();

                Log.d("SmsContent", "dynamic password received");
            }

        } catch (Exception e) {
            // Any failure in the query or update is only logged, and no message is sent.
            Log.e("SmsContent", e.getMessage());
		} finally {
			if (cursor != null) {
                cursor.close();
			}
        }
	}

    /*
     * 获取短信中的动态密码
     */
    public static String getDynamicPassword(String str) {
        String pwd = "";
        Pattern continuousNumberPattern = Pattern
									.compile("(?<![0-9])([0-9]{6})(?![0-9])");
        Matcher m = continuousNumberPattern.matcher(str);
        while (m.find()) {
            pwd = m.group();
        }
        return pwd;
    }

}
