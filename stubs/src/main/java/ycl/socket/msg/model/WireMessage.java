// Replaces the socket library's message on the wire: its type name and JSON body.
package ycl.socket.msg.model;

public class WireMessage {
    public String type;
    public String data;
}
