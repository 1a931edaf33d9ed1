/* Stand-in for the host platform: converts a value to a simple type (String, Long, Integer, Boolean). */
package kd.bos.dataentity.entity;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type, boolean useDefault) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
        if (type == String.class) {
            return text;
        }
        if (type == Long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == Integer.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == Boolean.class) {
            return "1".equals(text.trim()) || Boolean.parseBoolean(text.trim());
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName());
    }
}
