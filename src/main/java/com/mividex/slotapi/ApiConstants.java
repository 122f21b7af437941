/*
 * Holds shared integer constants and a message table for the slot API. The values are plain
 * numbers grouped only by name prefix. Several groups reuse the same values, so code comparing
 * against them cannot tell the groups apart by value alone.
 */
package com.mividex.slotapi;

public interface ApiConstants {

    /**
     * Fifteen Chinese message texts in a fixed order, with index 0 the success text. Any lookup by
     * position must stay within 0 to 14, and inserting or reordering entries shifts the text for
     * every later index.
     */
    String[] MESSAGES = new String[] { "操作成功", "操作失败", "未知错误", "非法参数", "没有设备", "通信错误", "用户取消", "操作超时",
            "PIN长度、字符等非法",
            "PIN强度不够", "没有证书", "证书不匹配哈希算法、签名数据", "电池电量过低", "序列号不匹配", "签名报文错误" };

    /**
     * Fields in a nested interface are implicitly public static final; ParamIndex only names the
     * positions 0 through 15.
     */
    interface ParamIndex {

        int PARAM_ZERO = 0;

        int PARAM_ONE = 1;

        int PARAM_TWO = 2;

        int PARAM_THREE = 3;

        int PARAM_FOUR = 4;

        int PARAM_FIVE = 5;

        int PARAM_SIX = 6;

        int PARAM_SEVEN = 7;

        int PARAM_EIGHT = 8;

        int PARAM_NINE = 9;

        int PARAM_TEN = 10;

        int PARAM_ELEVEN = 11;

        int PARAM_TWELVE = 12;

        int PARAM_THIRTEEN = 13;

        int PARAM_FOURTEEN = 14;

        int PARAM_FIFTEEN = 15;
    }

    /**
     * Interface fields are public static final whether or not the modifiers are written, so the
     * explicit ones here change nothing.
     */
    public static final int OPTION_ONE = 1;

    public static final int OPTION_TWO = 2;

    public static final int LEVEL_ZERO = 0;

    public static final int LEVEL_ONE = 1;

    public static final int LEVEL_TWO = 2;

    public static final int LEVEL_THREE = 3;

    public static final int STATUS_ZERO = 0;

    public static final int STATUS_ONE = 1;

    public static final int STATUS_TWO = 2;

    public static final int MASK_ONE = 1;

    public static final int MASK_TWO = 2;

    public static final int MASK_FOUR = 4;

    public static final int TYPE_ZERO = 0;

    public static final int TYPE_ONE = 1;

    public static final int TYPE_TWO = 2;

    public static final int TYPE_FOUR = 4;

    public static final int TYPE_THIRTY_TWO = 32;

    public static final int TYPE_SIXTEEN = 16;

    public static final int FILTER_ZERO = 0;

    public static final int FILTER_ONE = 1;

    public static final int FILTER_TWO = 2;

    public static final int FILTER_FOUR = 4;

    public static final int SIDE_ONE = 1;

    public static final int SIDE_TWO = 2;

    public static final int FLAG_ZERO = 0;

    public static final int FLAG_ONE = 1;

    public static final int FLAG_TWO = 2;

    public static final int FLAG_FOUR = 4;

    public static final int MODE_ZERO = 0;

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int MODE_FOUR = 4;

    public static final int MODE_FIVE = 5;

    /**
     * Each RESULT value has the top bit set, so it is negative as a Java int; for example,
     * 0x80000001 equals -2147483647. This matters when such codes are compared with or printed as
     * decimals.
     */
    public static final int RESULT_80000001 = 0x80000001;

    public static final int RESULT_80000002 = 0x80000002;

    public static final int RESULT_80000003 = 0x80000003;

    public static final int RESULT_80000004 = 0x80000004;

    public static final int RESULT_80000005 = 0x80000005;

    public static final int RESULT_80000006 = 0x80000006;

    public static final int RESULT_80000007 = 0x80000007;

    public static final int INDEX_ZERO = 0;

    public static final int INDEX_ONE = 1;

    public static final int INDEX_TWO = 2;

    public static final int INDEX_THREE = 3;

    public static final int CHOICE_ONE = 1;

    public static final int CHOICE_TWO = 2;

}
