package com.elvazo.pcp.parent.czsh_h5_parent.bean;

/**
 * The body of a "message" whose action is link.
 */
public class LinkActionBodyBean {
}
