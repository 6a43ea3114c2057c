/*
 * Sends a protocol-specific error reply; callers close the channel on the returned future.
 */
package ch.hin.hinac2.legacy.proxy.mail;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

public interface MailProtocolErrorHandler {

    ChannelFuture writeErrorToClient(Channel inInboundChannel, String errorMessage);
}
