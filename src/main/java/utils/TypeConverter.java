/*
 * Converts a loosely typed value to a requested wrapper type. A value already of that type is
 * returned as is, and a String target is produced with String.valueOf. Numbers and numeric strings
 * go through a double before being narrowed to Integer, Long, Float or Double. Any other target
 * type, or a string that does not parse, gives the default.
 */
package utils;

/**
 * Converts loosely typed JSON values. Numbers may arrive as Integer, Long, Double or numeric
 * strings.
 */
public class TypeConverter {

    /**
     * Returns value as type, or defaultValue when it is null or cannot be converted.
     */
    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        if (value == null) return defaultValue;
        if (type.isInstance(value)) return type.cast(value);
        try {
            if (type == String.class) return type.cast(String.valueOf(value));
            // Going through double lets "2048.0" become the Integer 2048, and 7.9 becomes the Long
            // 7 because the cast truncates; a string such as "n/a" throws here and is logged.
            double number = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
            if (type == Integer.class) return type.cast((int) number);
            if (type == Long.class) return type.cast((long) number);
            if (type == Float.class) return type.cast((float) number);
            if (type == Double.class) return type.cast(number);
        } catch (NumberFormatException ex) {
            Logger.error(Logger.getTag(), "Not a number : " + value);
        }
        return defaultValue;
    }

    /**
     * Like convert, with null as the default.
     */
    public static <T> T convertTo(Object value, Class<T> type) {
        return convert(value, type, null);
    }
}
