/*
 * Reads one contact's rows from the contacts provider's Data table into a ContactBean, sorting
 * each row by MIME type. A row either sets a single field or adds a value-and-label entry to one
 * of the typed lists. Entries join value and label with fenggefu so the detail screen can split
 * them again. The context is only asked for a content resolver and resources when a method runs.
 */
package com.calrelix.pcp.parent.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.calrelix.pcp.parent.R;

/**
 * 查询一个联系人的详细信息（ContactDetailActivity 显示的字段），以及没有头像时用首字画头像。
 */
public class ContactQueryServices {

    /**
     * 分隔符：详情列表的每一项是 值 + fenggefu + 类型，ContactDetailActivity 用 split 拆开，
     * 所以它不能含正则的特殊字符。
     */
    public final String fenggefu = "#_#";

    /**
     * Website type codes 0 to 7 index this array; type 0 (custom) uses the first entry only when
     * the row has no label.
     */
    private static final String[] WEBSITE_TYPES = {"自定义", "主页", "博客", "个人资料", "住宅", "单位", "FTP", "其他"};

    private Context mContext;

    /**
     * The activity calls this from a field initialiser, before it is attached, so the content
     * resolver is taken only when querying.
     */
    public ContactQueryServices(Context context) {
        mContext = context;
    }

    /**
     * Reads every data row of the contact with this lookup key: name, nickname, company, phones,
     * addresses, websites, note and photo.
     */
    public ContactBean queryDetail(String lookupKey) {
        ContactBean bean = new ContactBean();
        // Columns are read below by position 0 to 5, so their order here must not change. For
        // these kinds DATA1 is the value, DATA2 the type code and DATA3 the custom label.
        String[] projection = new String[] {Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2,
                Data.DATA3, Photo.PHOTO};
        Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection,
                Data.LOOKUP_KEY + "=?", new String[] {lookupKey}, null);
        // With no cursor the bean is returned empty.
        if (cursor == null) {
            return bean;
        }
        while (cursor.moveToNext()) {
            // Every row of the contact carries the same display name, so only the first row's is
            // kept.
            if (bean.getDesplayName() == null) {
                bean.setDesplayName(cursor.getString(0));
            }
            String mimeType = cursor.getString(1);
            String value = cursor.getString(2);
            // A missing type becomes 0, the custom type, so the row's label decides the text.
            int type = cursor.isNull(3) ? 0 : cursor.getInt(3);
            String label = cursor.getString(4);
            if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // For nickname, company and note, a later row of the same kind overwrites an
                // earlier one.
                bean.setNickname(value);
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                bean.setCompany(value);
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // A number saved without a name is named by its number, as in the list.
                if (TextUtils.isEmpty(bean.getDesplayName())) {
                    bean.setDesplayName(value);
                }
                // getTypeLabel gives the custom label for a custom type and a localized name for a
                // standard one.
                bean.getPhone_type().add(value + fenggefu
                        + Phone.getTypeLabel(mContext.getResources(), type, label));
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                bean.getAddress_type().add(value + fenggefu
                        + StructuredPostal.getTypeLabel(mContext.getResources(), type, label));
            } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Type 0 with label "Shop" gives "Shop", type 1 gives "主页", and type 0 without a
                // label gives "自定义". Types outside 0 to 7 fall back to the row's label.
                String typeLabel = (type == Website.TYPE_CUSTOM && label != null && !label.isEmpty())
                        || type < 0 || type >= WEBSITE_TYPES.length ? label : WEBSITE_TYPES[type];
                bean.getWebsit_type().add(value + fenggefu + typeLabel);
            } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                bean.setMemo(value);
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Column 5 is read only for photo rows.
                bean.setPhoto(cursor.getBlob(5));
            }
        }
        cursor.close();
        return bean;
    }

    /**
     * 头像：主题色的方块，中间是白色的文字（姓名的首字）。
     */
    public Bitmap drawTextToBitmap(String text) {
        // A 200-pixel square; the text is half the side, 100 pixels.
        int size = 200;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mContext.getResources().getColor(R.color.highlight_button_bg_color));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The baseline is moved down by half of (ascent + descent), and ascent is negative. With
        // ascent -93 and descent 24 that is 100 + 34.5, giving 134.5, which centres the glyph
        // vertically.
        canvas.drawText(text, size / 2, size / 2 - (fm.ascent + fm.descent) / 2, paint);
        return bitmap;
    }
}
