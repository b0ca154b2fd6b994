package elnevo.interred.de.apppublishing.utils;

import java.util.HashMap;

/**
 * Keeps view states (e.g. a gallery's page) in memory for the life of the process.
 */
public class LeanMeanStateMachine {

    private static LeanMeanStateMachine instance;

    private final HashMap<String, State> states = new HashMap<>();

    public static synchronized LeanMeanStateMachine getInstance() {
        if (instance == null) {
            instance = new LeanMeanStateMachine();
        }
        return instance;
    }

    public void saveState(String identifier, State state) {
        states.put(identifier, state);
    }

    public State getState(String identifier) {
        return states.get(identifier);
    }

    public void clearState(String identifier) {
        states.remove(identifier);
    }
}
