package standin;

import java.io.File;

/**
 * Stand-in hosts (test and run support, not part of the app): the storage box, HTTP on
 * 127.0.0.1:8800 over a folder of this machine laid out as the box's partitions, and its UDP
 * discovery reply on 127.0.0.1:19100.
 */
public final class BoxServer extends Host {
    public static final int HTTP_PORT = 8800;
    public static final int DISCOVERY_PORT = 19100;

    private final File root;

    private BoxServer(File root) {
        super("box");
        this.root = root;
    }

    public static BoxServer start(File root) {
        BoxServer s = new BoxServer(root);
        s.listen(HTTP_PORT);
        return s;
    }

    @Override
    Reply serve(Req r) {
        return Reply.text(404, "no such path: " + r.path);
    }
}
