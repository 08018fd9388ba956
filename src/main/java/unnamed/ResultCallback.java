/*
 * Callback reporting whether an operation succeeded, with an untyped result.
 */
package unnamed;

public interface ResultCallback {
    void onResult(boolean success, Object payload);
}
