/*
 * Small helpers: equal compares values with null allowed on either side, and ToStringHelper builds
 * text like Name{a=1, b=2}, putting ', ' only between entries and closing the brace when toString
 * is called.
 */
package common;

/**
 * Null-safe equality and a builder for toString output of the form {@code Name{key=value, ...}}.
 */
public final class Objects {
    private Objects() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static ToStringHelper toStringHelper(Object self) {
        // getSimpleName is empty for an anonymous class, giving output such as {a=1}.
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final StringBuilder builder;
        private String separator = "";

        private ToStringHelper(String className) {
            builder = new StringBuilder(className).append('{');
        }

        public ToStringHelper add(String name, Object value) {
            builder.append(separator).append(name).append('=').append(value);
            separator = ", ";
            return this;
        }

        @Override
        public String toString() {
            return builder.toString() + '}';
        }
    }
}
