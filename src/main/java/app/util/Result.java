package app.util;

/**
 * The outcome of a billing request: the response code and a message that describes it.
 */
public class Result {

    private final int response;
    private final String message;

    public Result(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

}
