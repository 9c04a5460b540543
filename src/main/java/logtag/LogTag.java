package logtag;

/**
 * Tag for log messages with a name, a description and a level.
 */
public final class LogTag {
    private final String name;
    private final String description;
    private final int level;

    /**
     * Initialize the LogTag.
     *
     * @param name name of the tag
     * @param description description
     * @param level level of the tag
     */
    public LogTag(final String name, final String description, final int level) {
        // Values are stored as given; null arguments are not checked.
        this.name = name;
        this.description = description;
        this.level = level;
    }
}
