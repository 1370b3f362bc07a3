/*
 * Copies all bytes from one buffered stream to an output stream in chunks of the context's buffer
 * size, adding each chunk's length to the context's bytesCopied count.
 */
package app.loader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class StreamCopyTask extends TransferContext.CopyTask<TransferContext> {

   private BufferedInputStream input;
   private OutputStream output;
   private TransferContext context;

   /**
    * source and ignoreCloseFailure go to the superclass, while copying reads from input.
    */
   StreamCopyTask(TransferContext context, BufferedInputStream source, boolean ignoreCloseFailure, BufferedInputStream input, OutputStream output) {
      super(source, ignoreCloseFailure);
      this.input = input;
      this.output = output;
      this.context = context;
   }

   @Override
   public final TransferContext copy() throws IOException {
      byte[] buffer = new byte[this.context.bufferSize];

      // The loop ends only when read returns -1, then hands back the shared context; the output is
      // not flushed or closed here.
      while(true) {
         int read = this.input.read(buffer);
         if(read == -1) {
            return this.context;
         }

         this.output.write(buffer, 0, read);
         this.context.bytesCopied += read;
      }
   }
}
