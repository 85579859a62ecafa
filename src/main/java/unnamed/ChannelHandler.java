/*
 * Answers the method calls that arrive on one method channel.
 */
package unnamed;

public interface ChannelHandler {
    void onMethodCall(ChannelCall call, MethodResult result);
}
