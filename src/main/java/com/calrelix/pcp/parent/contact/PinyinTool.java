/*
 * Keeps a snapshot of the contact list in a static field and searches it. A lowered key is
 * compared with each contact's name, the name's full pinyin and pinyin initials, and the contact's
 * digits. pinyin4j turns each Chinese character into toneless lowercase pinyin, and other
 * characters pass through. setData and search synchronize on the class, so a search always sees
 * one whole list.
 */
package com.calrelix.pcp.parent.contact;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

/**
 * 汉字转拼音（pinyin4j）和联系人搜索。setData 保存 ContactAdapter 查询到的全部联系人，search 在其中按
 * 姓名、全拼、拼音首字母和号码查找。
 */
public class PinyinTool {

    private static List<ContactBean> data = new ArrayList<ContactBean>();

    /**
     * Shared by every conversion; the static block configures it before any use.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // ü is written as v, so 绿 becomes "lv".
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 全拼：每个汉字换成它的（第一个读音的）拼音，其它字符原样保留，例如 "张三" 得 "zhangsan"，
     * "John Smith" 不变。转换失败时返回 null。
     */
    public static String getComplex(String text) {
        return convert(text, false);
    }

    /**
     * 拼音首字母：每个汉字取拼音的第一个字母，其它字符原样保留，例如 "张三" 得 "zs"。
     */
    private static String getSimple(String text) {
        return convert(text, true);
    }

    private static String convert(String text, boolean firstLetterOnly) {
        StringBuilder sb = new StringBuilder();
        try {
            for (char c : text.toCharArray()) {
                // Returns null for characters without a reading, such as Latin letters and digits,
                // so they are appended unchanged.
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                if (pinyin != null && pinyin.length > 0) {
                    sb.append(firstLetterOnly ? pinyin[0].substring(0, 1) : pinyin[0]);
                } else {
                    sb.append(c);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
        return sb.toString();
    }

    public static synchronized void setData(List<ContactBean> contacts) {
        // Copies the list, so later changes to the caller's list don't affect searches.
        data = new ArrayList<ContactBean>(contacts);
    }

    /**
     * 空关键字返回全部联系人；否则返回姓名、全拼、拼音首字母或号码（去掉空格和横线）包含关键字
     * （不分大小写）的联系人，顺序不变。
     */
    public static synchronized List<ContactBean> search(String key) {
        List<ContactBean> result = new ArrayList<ContactBean>();
        String k = key.toLowerCase();
        for (ContactBean c : data) {
            String name = c.getDesplayName();
            if (c.getEnglish_xing() != null) {
                name = c.getEnglish_xing() + " " + name;
            }
            // "138 0000-1234" becomes "13800001234"; the key is compared against it only after
            // lowering.
            String number = c.getPhoneNum() == null ? "" : c.getPhoneNum().replaceAll("[\\s-]", "");
            String complex = getComplex(name);
            String simple = getSimple(name);
            if (k.isEmpty() || name.toLowerCase().contains(k) || number.contains(k)
                    || (complex != null && complex.toLowerCase().replace(" ", "").contains(k.replace(" ", "")))
                    || (simple != null && simple.toLowerCase().contains(k))) {
                result.add(c);
            }
        }
        return result;
    }
}
