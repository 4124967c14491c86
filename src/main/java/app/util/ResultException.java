/*
 * Wraps a Result in a checked exception whose message is the result's message, with optional
 * cause.
 */
package app.util;

public class ResultException extends Exception {

    Result result;

    public ResultException(Result result) {
        this(result, null);
    }

    public ResultException(int response, String message) {
        this(new Result(response, message));
    }

    public ResultException(Result result, Exception cause) {
        // Calls getMessage on result, so every constructor path needs a non-null Result here.
        super(result.getMessage(), cause);
        this.result = result;
    }

    public ResultException(int response, String message, Exception cause) {
        this(new Result(response, message), cause);
    }

    public Result getResult() {
        return this.result;
    }

}
