package elnevo.interred.de.apppublishing.utils;

/**
 * One saved value under its key, kept by LeanMeanStateMachine.
 */
public class State<T> {

    private final String key;
    private final T value;

    public State(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
