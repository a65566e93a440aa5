/*
 * Builds an HttpToHttp2ConnectionHandler from the settings gathered by the inherited builder,
 * wrapping the encoder in a CompressorHttp2ConnectionEncoder unless compression is turned off. The
 * overridden fluent setters pass their values to the superclass and return this builder type so
 * calls can be chained, and build() defers to the superclass.
 */
package io.netty.handler.codec.http2;

/**
 * Helper builder for {@link HttpToHttp2ConnectionHandler}
 */
public final class HttpToHttp2FrameCodecConnectionHandlerBuilder
        extends AbstractHttp2ConnectionHandlerBuilder<Http2ConnectionHandler, HttpToHttp2FrameCodecConnectionHandlerBuilder> {
    /**
     * Defaults to true, so the encoder is wrapped unless compressor(false) is called before
     * building.
     */
    private boolean compressor = true;

    public HttpToHttp2FrameCodecConnectionHandlerBuilder() { }

    @Override
    public HttpToHttp2FrameCodecConnectionHandlerBuilder connection(final Http2Connection connection) {
        return super.connection(connection);
    }

    @Override
    public HttpToHttp2FrameCodecConnectionHandlerBuilder frameListener(final Http2FrameListener frameListener) {
        return super.frameListener(frameListener);
    }

    @Override
    public HttpToHttp2FrameCodecConnectionHandlerBuilder frameLogger(final Http2FrameLogger frameLogger) {
        return super.frameLogger(frameLogger);
    }

    /**
     * Only the flag is stored here; it takes effect when the handler is built.
     */
    public HttpToHttp2FrameCodecConnectionHandlerBuilder compressor(final boolean compressor) {
        this.compressor = compressor;
        return self();
    }

    @Override
    public Http2ConnectionHandler build() {
        return super.build();
    }

    @Override
    protected Http2ConnectionHandler build(final Http2ConnectionDecoder decoder,
                                           final Http2ConnectionEncoder encoder, final Http2Settings initialSettings) {
        Http2ConnectionEncoder chosenEncoder = encoder;
        if (compressor) {
            // The wrapper takes the place of the built encoder; the decoder is passed on
            // unchanged.
            chosenEncoder = new CompressorHttp2ConnectionEncoder(encoder);
        }
        // Any Throwable from this constructor, not only a missing-constructor error, leads to the
        // second attempt below.
        try {
            return new HttpToHttp2ConnectionHandler(decoder, chosenEncoder, initialSettings,
                    isValidateHeaders(), decoupleCloseAndGoAway());
        } catch (Throwable e) {
            // Fall back to the constructor without the decoupleCloseAndGoAway argument
            return new HttpToHttp2ConnectionHandler(decoder, chosenEncoder, initialSettings,
                    isValidateHeaders());
        }
    }
}
