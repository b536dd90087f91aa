package app.state;

/**
 * Статический holder единственной сессии.
 */
public class SessionHolder {
    public static Session instance;

    public static Session getInstance() { return instance; }
}
