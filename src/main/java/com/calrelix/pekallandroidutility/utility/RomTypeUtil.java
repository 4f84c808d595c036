/*
 * Detects vendor ROMs by reading system properties through reflection. A non-empty value for a
 * vendor-specific key means that ROM is present, and a missing key or any failure is treated as
 * not present. getWindowDialogType turns these checks into the overlay window type used by
 * CommonWindowUtil. getSystemPropertyCmd is a second way to read a property, by running getprop in
 * a process and reading its first line of output.
 */
package com.calrelix.pekallandroidutility.utility;

import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * 此工具类提供判断是否特殊Rom的方法.
 *
 */
public class RomTypeUtil {
  /**
   * 获取MIUI的版本号，
   *
   * @return 返回MIUI的版本号，如果返回为空，则不是MIUI rom
   */
  public static String getMiuiVersion(){
    // Returns empty or null on non-MIUI ROMs.
    return getSystemProperty("ro.miui.ui.version.name");
  }

  /**
   * 判断是否MIUI rom
   *
   * @return 返回true则是MIUI rom
   */
  public static boolean isMiui(){
    return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code"));
  }

  /**
   * 判断是否OPPO Rom(不一定的准确)
   *
   * @return 返回true则是OPPO rom
   */
  public static boolean isOppoDevice(){
    String brand=getSystemProperty("ro.product.brand");
    if(TextUtils.isEmpty(brand)){
      return false;
    }else{
      // The brand is uppercased first, so "oppo" and "Oppo" also match.
      return brand.toUpperCase().contains("OPPO");
    }
  }

  public static boolean isEMUI() {
    return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
  }

  /**
   * 获取EMUI版本号
   *
   * @return 返回EMUI版本号
   * @see #isEMUI()
   */
  public static String getEMUIVersion() {
    return getSystemProperty("ro.build.hw_emui_api_level");
  }

  /**
   * 判断是否Flyme rom(根据魅族品牌判断)
   *
   * @return true则是Flyme rom
   */
  public static boolean isFlyme() {
    return CommonDeviceInfoPlus.isMeizuBrand();
  }

  public static boolean isYunOs() {
    return !TextUtils.isEmpty(getSystemProperty("ro.yunos.version"));
  }


  public static boolean isDidoOs() {
    String productVersion = getSystemProperty("ro.product.system.version");
    // Case-sensitive substring match for "dido OS" anywhere in the value. It needs a non-null
    // property, because indexOf is called directly on the result.
    if (productVersion.indexOf("dido OS") > -1) {
      return true;
    }

    return false;
  }

  /**
   * 判断是否为vivo操作系统
   *
   * @return true则是vivo操作系统
   */
  public static boolean isFuntouchOS() {
    return !TextUtils.isEmpty(getSystemProperty("ro.vivo.os.name"));
  }

  /**
   * 获取vivo操作系统的版本号
   */
  public static String getFuntouchOSVersion() {
    return getSystemProperty("ro.vivo.os.version");
  }

  /**
   * 是否为colorOs系统
   */
  public static boolean isColorOS() {
    return !TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"));
  }

  /**
   * 获取colorOs系统的版本号
   */
  public static String getColorOSVersion() {
    return getSystemProperty("ro.build.version.opporom");
  }



  /**
   * 获得 窗口的 类型.
   */
  public static int getWindowDialogType() {
    // The checks run in order and stop at the first true one. All four give TYPE_TOAST, and any
    // other ROM gives TYPE_PHONE.
    if (RomTypeUtil.isMiui() ||
        RomTypeUtil.isFlyme() ||
        RomTypeUtil.isYunOs() ||
        RomTypeUtil.isDidoOs()) {
      return WindowManager.LayoutParams.TYPE_TOAST;
    }
    return WindowManager.LayoutParams.TYPE_PHONE;
  }




  public static String getSystemProperty(String property) {
    // A null or empty key returns null without touching reflection.
    if (TextUtils.isEmpty(property)) {
      return null;
    }
    try {
      // SystemProperties is a hidden class, so it is reached by reflection. Any failure in lookup
      // or invocation is swallowed, and the method returns null.
      Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");
      Method methodGetProperty =
          classSystemProperties.getMethod("get", String.class);
      return (String) methodGetProperty.invoke(null, property);
    } catch (Exception e) {
    }
    return null;
  }

  public static String getSystemPropertyCmd(String propName) {
    String roSecureText = null;
    BufferedReader input = null;
    try {
      // Only the first output line is read, so this returns null if getprop prints nothing. An
      // IOException also returns null after it is logged.
      Process p = Runtime.getRuntime().exec("getprop " + propName);
      input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
      roSecureText = input.readLine();
      input.close();
    } catch (IOException ex) {
      Log.e("device", "Unable to read sysprop " + propName, ex);
      return null;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          Log.e("device", "Exception while closing InputStream", e);
        }
      }
    }
    return roSecureText;
  }

}
