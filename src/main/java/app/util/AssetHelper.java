package app.util;

import java.util.List;

/**
 * Small list and string helpers.
 */
public final class AssetHelper {

    private AssetHelper() {
    }

    /**
     * The n-th element from the end of the list: 1 gives the last one.
     */
    public static Object fromEnd(List list, int n) {
        return list.get(list.size() - n);
    }

    /**
     * The parts joined into one string.
     */
    public static String join(Object... parts) {
        return builderOf(parts).toString();
    }

    /**
     * A builder holding the parts, for more to be appended.
     */
    public static StringBuilder builderOf(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    /**
     * Appends value and suffix to the builder and returns its text.
     */
    public static String joinString(StringBuilder builder, Object value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /**
     * Adds the id of the drawable named name + suffix, when the app has one.
     */
    public static void addDrawableId(android.content.Context context, String name, String suffix, List<Integer> ids) {
        int id = context.getResources().getIdentifier(name + suffix, "drawable", context.getPackageName());
        if (id != 0) {
            ids.add(id);
        }
    }
}
