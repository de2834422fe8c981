// Stand-in for Minecraft's CompoundTag: a map of named values (numbers, strings, tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte m_7060_() { return TAG_COMPOUND; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof Tag t ? t.m_6426_() : v));
        return copy;
    }

    // merge: the other tag's values (copied) over this one's
    public CompoundTag m_128391_(CompoundTag other) {
        // Nested compounds are replaced whole; Minecraft's merge merges them recursively.
        other.m_6426_().values.forEach(values::put);
        return this;
    }

    public boolean m_128456_() { return values.isEmpty(); }
    public boolean m_128441_(String key) { return values.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        Object v = values.get(key);
        // Type 99 matches nothing here; Minecraft treats it as any numeric type.
        return v != null && typeOf(v) == type;
    }

    public void m_128473_(String key) { values.remove(key); }

    public void m_128365_(String key, Tag tag) { values.put(key, tag); }
    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public void m_128379_(String key, boolean v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { m_128379_(key, v); }
    public boolean m_128471_(String key) {
        Object v = values.get(key);
        return v instanceof Boolean b ? b : v instanceof Number n && n.intValue() != 0;
    }
    public boolean getBoolean(String key) { return m_128471_(key); }

    public void m_128405_(String key, int v) { values.put(key, v); }
    /**
     * A boolean value reads as 0 here; Minecraft stores booleans as bytes, read as 0 or 1.
     */
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public void m_128347_(String key, double v) { values.put(key, v); }
    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0D; }
    public void m_128359_(String key, String v) { values.put(key, v); }
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }

    public ListTag m_128437_(String key, int elementType) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == elementType) ? l : new ListTag();
    }

    private static int typeOf(Object v) {
        if (v instanceof Tag t) {
            return t.m_7060_();
        }
        if (v instanceof String) {
            return TAG_STRING;
        }
        if (v instanceof Double) {
            return TAG_DOUBLE;
        }
        return v instanceof Boolean ? 1 : TAG_INT;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.values.equals(values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
