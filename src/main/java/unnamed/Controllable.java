/*
 * Lifecycle contract of open, close and reset, plus setActive taking a boolean fromNext.
 */
package unnamed;

public interface Controllable {
    void open();

    void close();

    void setActive(boolean fromNext);

    void reset();
}
