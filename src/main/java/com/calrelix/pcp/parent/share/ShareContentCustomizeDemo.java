/*
 * Adjusts ShareSDK share parameters for each target platform from one ShareInfo. WeChat, WeChat
 * Moments and WeChat Favorites get a webpage card, and QZone gets title, link, site and image.
 * Sina Weibo only gains the image. Every other platform keeps the parameters OnekeyShare already
 * set.
 */
package com.calrelix.pcp.parent.share;

import android.content.Context;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
    private Context mContext;

    /**
     * These strings are compared with Platform.getName(), so they must match ShareSDK's platform
     * names exactly.
     */
    private final String weMoment = "WechatMoments";
    private final String weFavorite = "WechatFavorite";
    private final String wechat = "Wechat";
    private final String qqZone = "QZone";
    private final String sinaWeibo = "SinaWeibo";

    private ShareInfo mShareInfo;
    public ShareContentCustomizeDemo(Context pContext, ShareInfo shareInfo) {
        mContext = pContext;
        mShareInfo = shareInfo;
    }

    @Override
    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        // Custom platforms are left as they are.
        if (!(platform instanceof CustomPlatform)) {
            String name = platform.getName();

            if (name.equals(weMoment) || name.equals(weFavorite) || name.equals(wechat)) {
                // The webpage type makes the share a link card with title, target address and
                // image rather than plain text.
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                paramsToShare.setTitle(mShareInfo.getTitle());
                paramsToShare.setUrl(mShareInfo.getSiteUrl());
                paramsToShare.setImageUrl(mShareInfo.getImageUrl());

            // QQ空间需要单独设置一下参数
            } else if (name.equals(qqZone)) {
                paramsToShare.setTitle(mShareInfo.getTitle());
                paramsToShare.setTitleUrl(mShareInfo.getSiteUrl());
                // The site name field reuses the share title.
                paramsToShare.setSite(mShareInfo.getTitle());
                paramsToShare.setSiteUrl(mShareInfo.getSiteUrl());
                paramsToShare.setImageUrl(mShareInfo.getImageUrl());
            } else if (name.equals(sinaWeibo)) {
                // Weibo keeps the text ParentShare set, which is the content followed by the site
                // address.
                paramsToShare.setImageUrl(mShareInfo.getImageUrl());
            }
        }
    }
}
