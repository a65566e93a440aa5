/*
 * Tests the HTTP/1-to-HTTP/2 handler builder by running each built handler in an EmbeddedChannel
 * and parsing the raw outbound bytes back into HTTP/2 frames. open prepares and drains the
 * channel, framesOut keeps the payloads of chosen frame types, and dataSent sends one POST and
 * joins its DATA (type 0) and GOAWAY (type 7) payloads for the assertions.
 */
package io.netty.handler.codec.http2;

import static org.junit.Assert.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.logging.LogLevel;
import io.netty.util.CharsetUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class HttpToHttp2FrameCodecConnectionHandlerBuilderTest {
    /**
     * Shared by the settings listener from builder() and the logger in
     * chainedSettersReachHandlerAndDefaultsApply, recording their callbacks in arrival order.
     */
    private final List<Object> heard = new ArrayList<>();

    private HttpToHttp2FrameCodecConnectionHandlerBuilder builder() {
        return new HttpToHttp2FrameCodecConnectionHandlerBuilder()
                .connection(new DefaultHttp2Connection(false))
                .frameListener(new Http2FrameAdapter() {
                    @Override
                    public void onSettingsRead(ChannelHandlerContext ctx, Http2Settings settings) {
                        heard.add(settings);
                    }
                });
    }

    private static EmbeddedChannel open(Http2ConnectionHandler handler) {
        EmbeddedChannel channel = new EmbeddedChannel(handler);
        // Feeds a fixed inbound byte sequence, then releases the first outbound buffer unread and
        // drains the rest, so later reads see only frames the test caused.
        channel.writeInbound(Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump("000000040000000000")));
        ((ByteBuf) channel.readOutbound()).release();
        framesOut(channel);
        return channel;
    }

    private static List<String> framesOut(EmbeddedChannel channel, Integer... types) {
        List<String> payloads = new ArrayList<>();
        ByteBuf out = Unpooled.buffer();
        for (ByteBuf b; (b = channel.readOutbound()) != null; b.release()) {
            out.writeBytes(b);
        }
        while (out.isReadable()) {
            // Each frame starts with a 9-byte header: a 3-byte length, a 1-byte type, then flags
            // and stream id, which skipBytes(5) passes over. ISO-8859-1 maps each byte to one
            // char, so a 17-byte payload gives 17 chars.
            int length = out.readUnsignedMedium();
            int frameType = out.readByte();
            String payload = out.skipBytes(5).readCharSequence(length, CharsetUtil.ISO_8859_1).toString();
            // With no types given, every frame is read and dropped, which is how open drains
            // output.
            if (Arrays.asList(types).contains(frameType)) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    private static String dataSent(Http2ConnectionHandler handler, String headerName) {
        EmbeddedChannel channel = open(handler);
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/",
                Unpooled.copiedBuffer("hello hello hello".getBytes()), false);
        request.headers().set("host", "localhost").set("x-http2-scheme", "http")
                .set("content-encoding", "gzip").set(headerName, "x");
        channel.writeAndFlush(request);
        return String.join("|", framesOut(channel, 0, 7));
    }

    @Test
    public void compressesDataByDefault() {
        // The DATA payload must begin with the gzip magic bytes, matching the gzip
        // content-encoding that dataSent sets.
        assertTrue(dataSent(builder().build(), "x-a").startsWith("\u001f\u008b"));
    }

    @Test
    public void compressorFalseSendsTextUnchanged() {
        assertEquals("hello hello hello", dataSent(builder().compressor(false).build(), "x-a"));
    }

    @Test
    public void chainedSettersReachHandlerAndDefaultsApply() {
        Http2Connection connection = new DefaultHttp2Connection(false);
        Http2ConnectionHandler handler = builder().connection(connection)
                .frameLogger(new Http2FrameLogger(LogLevel.DEBUG) {
                    @Override
                    public void logSettings(Direction direction, ChannelHandlerContext ctx, Http2Settings settings) {
                        heard.add(direction);
                    }
                }).build();
        // A header name containing a space leads to a GOAWAY whose debug data contains "invalid
        // header name". The connection set last on the builder is the one the handler returns.
        assertTrue(dataSent(handler, "bad name").contains("invalid header name"));
        assertSame(connection, handler.connection());
        assertEquals(Http2FrameLogger.Direction.INBOUND, heard.get(heard.size() - 2));

        EmbeddedChannel channel = open(builder().build());
        channel.close();
        // Closing a channel from a default-built handler sends exactly one GOAWAY frame.
        assertEquals(1, framesOut(channel, 7).size());
    }
}
