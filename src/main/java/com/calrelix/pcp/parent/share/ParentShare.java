/*
 * Fetches share text and links from the app's server and opens the ShareSDK one-key share dialog
 * with them. getShareInfo shows a loading dialog and starts a GetAppInfoThread, whose reply comes
 * back to mHandler as a SHARE_INFO message. The handler parses the reply with convertJson and
 * opens the share UI with showShare. It then closes the dialog and shows an error toast when
 * parsing gave nothing. The parsed ShareInfo also goes to ShareContentCustomizeDemo, which fills
 * in fields for each target platform.
 */
package com.calrelix.pcp.parent.share;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.calrelix.pcp.parent.R;
import com.calrelix.pcp.version.GetAppInfoThread;
import com.calrelix.pcp.version.VersionUpdateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentShare {
    private static final String SHARE_INFO_URL = "pcp/v1/parent_client/latest_share_info";
    private Context mContext;
    public static final int SHARE_INFO = 1;
    private LoadingDialog mWaitDialog;

    /**
     * Built with no looper argument, so it runs on the looper of the thread that creates this
     * object; GetAppInfoThread posts to it from its worker thread, and the dialog and toast work
     * happens here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHARE_INFO:
                    String tempStr = (String) msg.obj;
                    // No answer, or one that is not the share info, shows the error instead.
                    ShareInfo shareInfo = tempStr != null ? convertJson(tempStr) : null;
                    if (shareInfo != null) {
                        showShare(shareInfo);
                    }

                    mWaitDialog.dismissDialog();

                    if(shareInfo == null) {
                        Toast.makeText(mContext, R.string.get_share_info_net_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ParentShare(Context pContext) {
        mContext = pContext;

        mWaitDialog = new LoadingDialog(pContext);
    }

    /**
     * Returns null unless the text is a JSON object holding all four of title, content, imageUrl
     * and siteUrl, because getString throws JSONException for a missing key.
     */
    private ShareInfo convertJson(String pJson) {
        ShareInfo shareInfo = new ShareInfo();
        try {
            JSONObject jsonObject = new JSONObject(pJson);
           shareInfo.setTitle(jsonObject.getString("title"));
            shareInfo.setContent(jsonObject.getString("content"));
            shareInfo.setImageUrl(jsonObject.getString("imageUrl"));
            shareInfo.setSiteUrl(jsonObject.getString("siteUrl"));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return shareInfo;
    }

    /**
     * Must be called where a dialog can be shown. The dialog stays up until mHandler gets the
     * reply, which GetAppInfoThread also posts, with null, when the request fails.
     */
    public void getShareInfo() {
        mWaitDialog.showLoadingDialog();
        GetAppInfoThread getAppInfoThread = new GetAppInfoThread(VersionUpdateUtil.getServerUrl() + SHARE_INFO_URL,
                "GET",
                mHandler, SHARE_INFO);
        getAppInfoThread.start();
    }

    private void showShare(ShareInfo pShareInfo) {
        OnekeyShare oks = new OnekeyShare();

        oks.setNotification(R.drawable.ic_launcher, pShareInfo.getTitle());
        // text是分享文本，所有平台都需要这个字段
        oks.setText(pShareInfo.getContent() + pShareInfo.getSiteUrl());

        oks.setSilent(false);

        // 使用对话框模式
        oks.setDialogMode();
        // 授权时禁用SSO
        oks.disableSSOWhenAuthorize();
        // 去自定义不同平台的字段内容
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(mContext, pShareInfo));

        // 启动分享GUI
        oks.show(mContext);
    }
}
