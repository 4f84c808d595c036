/*
 * Lets the page take a photo with the camera or pick one from the gallery through the hosting
 * activity, and passes the resulting content Uri, as a string, to a PhotoListener. takePhoto
 * creates a timestamped file in the cache's avatar folder, exposes it through FileProvider and
 * keeps its Uri in mCameraUri for later. choosePhoto needs no such state. The host activity must
 * forward its onActivityResult here, and the request code of each result picks which Uri is
 * reported.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;

import com.elvazo.pcp.parent.czsh_h5_parent.provider.PhotoFileProvider;

import java.io.File;

/**
 * The page's "avatar" object: takes a photo with the camera or picks one from the gallery, and hands
 * the photo's Uri to the PhotoListener.
 */
public class Avatar {
    /**
     * These codes tell the two flows apart in onActivityResult. A request of the host's own that
     * used the same value would be taken for a photo result.
     */
    private static final int REQUEST_CAMERA = 0x1001;
    private static final int REQUEST_GALLERY = 0x1002;

    private Activity mActivity;
    private PhotoListener mPhotoListener;
    /**
     * The camera writes to this Uri and its result Intent is not read, so this field is the only
     * record of where the photo went.
     */
    private Uri mCameraUri;

    public Avatar(Activity activity) {
        mActivity = activity;
    }

    public void setPhotoListener(PhotoListener listener) {
        mPhotoListener = listener;
    }

    @JavascriptInterface
    public void takePhoto() {
        File dir = new File(mActivity.getCacheDir(), "avatar");
        // The return value is ignored because mkdirs also returns false when the folder already
        // exists.
        dir.mkdirs();
        File photo = new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg");
        mCameraUri = FileProvider.getUriForFile(mActivity, PhotoFileProvider.AUTHORITY, photo);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        // The grant lets the camera app write to, and read, a Uri that belongs to this app's
        // FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    @JavascriptInterface
    public void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or any result that comes before setPhotoListener is called, is
        // dropped with no callback.
        if (resultCode != Activity.RESULT_OK || mPhotoListener == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA && mCameraUri != null) {
            mPhotoListener.onPhotoOk(mCameraUri.toString());
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            mPhotoListener.onPhotoOk(data.getData().toString());
        }
    }

    public interface PhotoListener {
        void onPhotoOk(String pPhotoPath);
    }
}
