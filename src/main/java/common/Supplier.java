package common;

/**
 * Supplies a value each time {@link #get()} is called.
 */
public interface Supplier {
    /**
     * Untyped; in the data-source tests every supplier returns a DataSource.
     */
    Object get();
}
