package com.elvazo.pcp.parent.czsh_h5_parent.provider;

import android.support.v4.content.FileProvider;

public class PhotoFileProvider extends FileProvider {

}
