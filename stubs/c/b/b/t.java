// Stand-in for the network library's error type, handed to AppInitializer.ResponseCallback.onFailure.
package c.b.b;

public class t extends Exception {
    public t(String message) {
        super(message);
    }

    public t(Throwable cause) {
        super(cause);
    }
}
