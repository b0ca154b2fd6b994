package elnevo.interred.de.apppublishing.exceptions;

/**
 * Thrown by NetworkUtils when a request does not give a usable answer. requestCode is the HTTP
 * status, or -1 when there is none (417 for a failed connection, -100 for a file that could not
 * be created).
 */
public class ServerErrorException extends Exception {

    private final int requestCode;

    public ServerErrorException() {
        this(-1);
    }

    public ServerErrorException(int requestCode) {
        super("Server error, request code: " + requestCode);
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
