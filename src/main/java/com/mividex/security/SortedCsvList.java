/*
 * Keeps the items of a comma-separated string in sorted order, so equality and hashing reduce to
 * comparing the joined, sorted string.
 */
package com.mividex.security;

import com.mividex.support.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 以逗号分隔的字符串（e.g. MA, WHM, MSG），内部使用排序后的列表保存：
 * (1) 可与另外一个实例进行相等的比较
 * (2) 可以转为逗号分隔的字符串
 *
 * 例子：
 * 如果两个字符串中的属性相同但顺序不同，则两个SortedCsvList相等。
 * SortedCsvList list1 = new SortedCsvList("XXXX, BBBB");
 * SortedCsvList list2 = new SortedCsvList("BBBB, XXXX");
 * assert(list1.equals(list2));
 */
public class SortedCsvList{
    private static final String SEPARATOR = ",";
    private static final String TAG = SortedCsvList.class.getSimpleName();
    private List<String> items = null;

    public SortedCsvList(String items) {
        this.items = new ArrayList<String>();
        // All spaces are removed, including those inside items ("W H M" becomes "WHM"). split
        // drops trailing empty strings, so "A,B," gives [A, B], "" gives one empty item, and ","
        // gives an empty list.
        String[] itemArray = items.replaceAll(" ", "").split(SEPARATOR);
        for(int i = 0, len = itemArray.length; i < len; i++) {
            this.items.add(itemArray[i]);
        }
        // 排序
        Collections.sort(this.items);
    }

    /**
     * 两个实例对比
     * @param obj 目标实例
     * @return 如果两个实例的字符串形式相同，则返回true，否则返回false
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        // Compares against any object's toString, so a plain String such as "BBBB,XXXX" also
        // counts as equal.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * 返回排序后以逗号分隔的字符串，并输出日志。
     * @return 以逗号分隔的属性字符串
     */
    @Override
    public String toString() {
        // An empty list returns "" without logging. Otherwise the items are joined with "," and
        // the result is logged at debug on every call, including calls from equals and hashCode.
        String result = "";
        int size = items.size();
        if(size == 0) {
            return result;
        }

        for(int i = 0; i < size - 1; i++) {
            result += items.get(i);
            result += SEPARATOR;
        }
        result += items.get(size - 1);
        Logger.debug(TAG, result);
        return result;
    }
}
