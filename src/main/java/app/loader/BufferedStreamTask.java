/*
 * Adapts TransferContext.receive to the CopyTask form. The superclass gets the stream and the
 * close-failure flag, and copy() forwards output to receive on the held context.
 */
package app.loader;

import java.io.BufferedOutputStream;

final class BufferedStreamTask extends TransferContext.CopyTask<TransferContext> {
    private TransferContext context;
    private BufferedOutputStream output;

    BufferedStreamTask(TransferContext context, BufferedOutputStream stream, boolean ignoreCloseFailure, BufferedOutputStream output) {
        super(stream, ignoreCloseFailure);
        this.context = context;
        this.output = output;
    }

    @Override
    protected final TransferContext copy() {
        return this.context.receive(this.output);
    }
}
