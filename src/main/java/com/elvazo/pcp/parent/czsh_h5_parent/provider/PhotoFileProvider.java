package com.elvazo.pcp.parent.czsh_h5_parent.provider;

import android.support.v4.content.FileProvider;

import com.elvazo.pcp.parent.czsh_h5_parent.BuildConfig;

public class PhotoFileProvider extends FileProvider {
    /** The authority the manifest gives this provider. */
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

}
