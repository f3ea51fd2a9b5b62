/*
 * Stand-in for the AIML library's bot context: the bot's properties read from context.xml and the
 * stream that gossip output goes to.
 */
package syvarel.chatterbean;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Context {
    private final Map<String, String> properties = new HashMap<String, String>();
    private OutputStream outputStream;

    public void property(String name, String value) {
        properties.put(name, value);
    }

    public String property(String name) {
        return properties.get(name);
    }

    public void outputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream outputStream() {
        return outputStream;
    }
}
