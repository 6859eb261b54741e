// Replaces the socket library's envelope: a message with its sequence and time.
package ycl.socket.msg.model;

public class Envelope<T> {
    public long seq;
    public long timestamp;
    public T data;

    /** An envelope carrying a WireMessage. */
    public static class WireEnvelope extends Envelope<WireMessage> {
    }
}
