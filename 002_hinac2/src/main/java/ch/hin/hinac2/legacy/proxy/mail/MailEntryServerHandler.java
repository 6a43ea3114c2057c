/*
 * Handles the server side of one relayed mail connection: data read from the mail entry server is
 * written to the mail client's channel, and the next read is requested only after that write
 * succeeds. When this side closes or fails, the client side is closed through
 * MailClientHandler.closeOnFlush.
 */
package ch.hin.hinac2.legacy.proxy.mail;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailEntryServerHandler extends ChannelInboundHandlerAdapter {

    private final static Logger LOGGER = LoggerFactory.getLogger(MailEntryServerHandler.class);

    private final Channel inboundChannel;

    public MailEntryServerHandler(Channel inInboundChannel) {
        this.inboundChannel = inInboundChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        final SocketChannel ch = (SocketChannel) ctx.channel();
        LOGGER.info("Outbound channel active, reading from: " + ch.remoteAddress());
        // Auto-read is off for this channel, so this first read starts the flow of data from the
        // server.
        ch.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) {
        LOGGER.trace("Read from outbound channel, passing on to inbound channel");
        inboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                LOGGER.trace("Write to inbound channel completed successfully, continuing to read from outbound channel");
                // was able to flush out data, start to read the next chunk
                ctx.channel().read();
            } else {
                LOGGER.error("Write to inbound channel failed, closing channel", future.cause());
                // The channel that failed is the mail client's; its handler then closes this side.
                future.channel().close();
            }
        });

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        InetSocketAddress remoteAddress = ((SocketChannel) ctx.channel()).remoteAddress();
        LOGGER.info("Outbound channel {} inactive, closing inbound channel", remoteAddress);
        // Pending writes to the client finish before the client channel is closed.
        MailClientHandler.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("Exception caught in outbound channel handler", cause);
        // Only this side is closed here; channelInactive then closes the client side.
        MailClientHandler.closeOnFlush(ctx.channel());
    }
}
