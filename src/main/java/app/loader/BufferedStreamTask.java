package app.loader;

import java.io.BufferedOutputStream;

final class BufferedStreamTask extends TransferContext.CopyTask<TransferContext> {
    private TransferContext file;
    private BufferedOutputStream output;

    BufferedStreamTask(TransferContext file, BufferedOutputStream stream, boolean close, BufferedOutputStream output) {
        super(stream, close);
        this.file = file;
        this.output = output;
    }

    /**
     * Receives into the output given at construction, not into the stream passed to the
     * superclass.
     */
    @Override
    protected final TransferContext copy() {
        return this.file.receive(this.output);
    }
}
