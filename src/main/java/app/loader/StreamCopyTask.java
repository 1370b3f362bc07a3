package app.loader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies input to output in chunks of the context's bufferSize and adds each chunk to bytesCopied.
 */
final class StreamCopyTask extends TransferContext.CopyTask<TransferContext> {

   private BufferedInputStream input;
   private OutputStream output;
   private TransferContext state;

   /**
    * source and closeFlag go to the superclass, while copying reads from input.
    */
   StreamCopyTask(TransferContext context, BufferedInputStream source, boolean closeFlag, BufferedInputStream input, OutputStream output) {
      super(source, closeFlag);
      this.input = input;
      this.output = output;
      this.state = context;
   }

   @Override
   public final TransferContext copy() throws IOException {
      byte[] buffer = new byte[this.state.bufferSize];

      while(true) {
         int read = this.input.read(buffer);
         // End of input returns the shared context with bytesCopied holding the total written.
         if(read == -1) {
            return this.state;
         }

         this.output.write(buffer, 0, read);
         this.state.bytesCopied = (long)read + this.state.bytesCopied;
         CallbackAdapter callback = this.state.callback;
         long copied = this.state.bytesCopied;
         long total = this.state.totalSize;
      }
   }
}
