/*
 * Builds hash codes and text forms for record-like classes from their component values.
 */
package hr.syvevio.cuvar.tablet;

import java.util.Arrays;

public final class RecordHelper {
    public static int hash(Class recordClass, Object[] state) {
        // The value hash is scaled by 31 before the class hash is added, so equal values in
        // different classes generally give different codes.
        return Arrays.hashCode(state) * 31 + recordClass.hashCode();
    }

    // Component names arrive as a single ';'-separated list matching the order of values.
    public static String describe(Object[] values, Class recordClass, String names) {
        // The length check is needed because splitting an empty string yields one empty name;
        // example: names "x;y", values {1, 2} and class Point give Point[x=1, y=2], while empty
        // names give Point[].
        String[] fields = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < fields.length; i++) {
            builder.append(fields[i]).append("=").append(values[i]);
            if (i != (fields.length - 1)) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
