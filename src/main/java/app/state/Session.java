package app.state;

/**
 * Маркерный интерфейс сессии.
 */
public interface Session {
}
