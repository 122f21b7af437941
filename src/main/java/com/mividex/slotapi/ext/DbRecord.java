/*
 * String-keyed map for one database row with typed getters; the numeric getters all parse the
 * string form of the value, so a missing or unparsable entry reads as zero.
 */
package com.mividex.slotapi.ext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DbRecord extends HashMap<String,Object> {
    private static final long serialVersionUID = 7900630258174086874L;

    /**
     * Goes through getDouble and truncates, so "3.9" gives 3; values beyond the int range are
     * clamped by the double-to-int conversion.
     */
    public Integer getInt(String key) {
        return getDouble(key).intValue();
    }
    public void putValue(String key,Object value)
    {
        put(key,value);
    }
    public Float getFloat(String key) {
        return getDouble(key).floatValue();
    }

    public Double getDouble(String key) {
        return ParseUtils.parseDoubleOrZero(getString(key));
    }

    public Long getLong(String key) {
        return getDouble(key).longValue();
    }

    public String getString(String key) {
        Object obj = get(key);
        return obj == null ? "" : obj.toString();
    }
    public Object getObject(String key) {
        return get(key);
    }

    public <T> T getValue(String key)
    {
        return (T) get(key);
    }

    /**
     * Returns null when the entry is absent or is not a List.
     */
    public <T> List<T> getList(String key)
    {
        T value = (T) get(key);

        return (value instanceof List) ? (List<T>) value : null;

    }

    /**
     * For a collection returns its first element, or null when it is empty; any other value is
     * returned as is.
     */
    public <T> T getFirst(String key)
    {
        Object obj =  get(key);
        if(obj instanceof Collection) {
            Collection ts = (Collection) obj;
            obj = ts.size() > 0 ? ts.iterator().next() : null;
        }

        return (T) obj;

    }
}
