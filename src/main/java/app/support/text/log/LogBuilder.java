package app.support.text.log;

/**
 * Builds one log line: start/create/of/begin give a builder holding the first part, append adds
 * the next ones, toString gives the line.
 */
public class LogBuilder {

    public final StringBuilder text;

    public LogBuilder(String first) {
        text = new StringBuilder(String.valueOf(first));
    }

    public static LogBuilder start(String first) { return new LogBuilder(first); }

    public static LogBuilder create(String first) { return new LogBuilder(first); }

    public static LogBuilder of(String first) { return new LogBuilder(first); }

    public static LogBuilder begin(String first) { return new LogBuilder(first); }

    public LogBuilder append(String part) {
        text.append(part);
        return this;
    }

    public LogBuilder append(Object part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
