package app.ble;

/**
 * Builds prefixed tag names.
 */
public class LogTags {
    private static final int PREFIX_LENGTH = "BRAND_".length();

    public static String forClass(Class clazz) {
        return buildTagName(clazz.getSimpleName());
    }

    /**
     * Truncates the name so that the prefixed tag stays within 23 characters.
     */
    public static String buildTagName(String name) {
        // The prefix is 6 characters, so names up to 17 are kept whole and give at most 23. Longer
        // names keep only their first 16 characters; a 20-character name becomes a 22-character
        // tag.
        if (name.length() > 23 - PREFIX_LENGTH) {
            return "BRAND_" + name.substring(0, 23 - PREFIX_LENGTH - 1);
        } else {
            return "BRAND_" + name;
        }
    }
}
