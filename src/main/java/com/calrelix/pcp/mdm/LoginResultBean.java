/*
 * Gson target for login and logout replies; toString prints fixed text without fields.
 */
package com.calrelix.pcp.mdm;

public class LoginResultBean extends ResultBean {

	@Override
	public String toString() {
		return "LoginResultBean{userInfo=null}";
	}
}
