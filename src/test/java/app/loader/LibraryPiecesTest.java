/*
 * Unit tests of several loader helpers, run without Robolectric. DecryptingInputStream is fed
 * AES/ECB ciphertext made here with the JDK cipher, and must return the plaintext whether read
 * byte by byte, in chunks or after a skip. ThenTaskCallback is driven with executors that queue,
 * run inline or refuse. ResourceCloser is checked for removal from and closing after its registry,
 * and MethodSignature for equality.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class LibraryPiecesTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * Encrypts with the same KEY the stream is given, so the stream's output can be compared with
     * the plaintext.
     */
    private static byte[] encrypted(String padding, byte[] plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(plaintext);
    }

    private static DecryptingInputStream decryptingCipherText(byte[] cipherText) {
        // Every decrypting stream here gets the same arguments apart from its ciphertext, so only
        // the input changes between cases.
        return new DecryptingInputStream(new ByteArrayInputStream(cipherText), 10, KEY, AesCipher.splitBytes(0x934E39E4));
    }

    private static DecryptingInputStream decrypting(byte[] plaintext) throws Exception {
        return decryptingCipherText(encrypted("PKCS5Padding", plaintext));
    }

    private static byte[] readByBytes(DecryptingInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int b = input.read(); b != -1; b = input.read()) {
            output.write(b);
        }
        return output.toByteArray();
    }

    @Test
    public void decryptingStreamGivesThePlaintextOfAesEcb() throws Exception {
        // 37 bytes are two whole blocks plus 5, so PKCS5 adds 11 padding bytes to make 48. The
        // stream must still return exactly the 37.
        byte[] plaintext = "Marino: thirty-seven bytes of secret!".getBytes();
        assertArrayEquals(plaintext, readByBytes(decrypting(plaintext)));

        DecryptingInputStream chunked = decrypting(plaintext);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A 7-byte chunk never lines up with the 16-byte blocks, so reads cross block boundaries.
        byte[] chunk = new byte[7];
        for (int read = chunked.read(chunk); read != -1; read = chunked.read(chunk)) {
            output.write(chunk, 0, read);
        }
        assertArrayEquals(plaintext, output.toByteArray());

        DecryptingInputStream skipping = decrypting(plaintext);
        // skip(20) lands 4 bytes into the second block; reading must then resume at byte 20.
        assertEquals(20, skipping.skip(20));
        assertArrayEquals(Arrays.copyOfRange(plaintext, 20, plaintext.length), readByBytes(skipping));

        // An exact multiple of 16 gets a whole extra block of PKCS5 padding: 32 bytes become 48 of
        // ciphertext.
        byte[] wholeBlocks = "thirty-two bytes, two AES blocks".getBytes();
        assertArrayEquals(wholeBlocks, readByBytes(decrypting(wholeBlocks)));
    }

    @Test
    public void decryptingStreamEndsAfterAFinalBlockEndingInZeroAndFailsInsideABlock() throws Exception {
        // Without padding, 32 zero bytes make exactly two blocks whose last byte is zero; all 32
        // bytes must still come back.
        byte[] cipherText = encrypted("NoPadding", new byte[32]);
        assertArrayEquals(new byte[32], readByBytes(decryptingCipherText(cipherText)));
        // Empty input gives end of stream on the first read.
        assertEquals(-1, decryptingCipherText(new byte[0]).read());

        try {
            // 20 bytes are one block plus 4 bytes of the next. Reading must fail with EOFException
            // rather than return a short block.
            readByBytes(decryptingCipherText(Arrays.copyOf(cipherText, 20)));
            throw new AssertionError("read a part block");
        } catch (EOFException e) {
            assertEquals("Input ends inside a block", e.getMessage());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void decryptingStreamRefusesAKeyOfAnotherLength() {
        // The 16-byte KEY is accepted elsewhere; a 24-byte key must make the constructor throw.
        new DecryptingInputStream(new ByteArrayInputStream(new byte[16]), 10, new byte[24], AesCipher.splitBytes(0x934E39E4));
    }

    /** Calls then() of a callback with the continuation and the executor, and gives the task it completed */
    private static Task then(TaskContext continuation, ExecutorRunner executor) {
        TaskScheduler scheduler = new TaskScheduler();
        Task antecedent = new Task();
        // then() itself returns null. The continuation's outcome arrives only in the scheduler's
        // task, which is returned here.
        assertNull(new ThenTaskCallback(antecedent, scheduler, continuation, executor).then(antecedent));
        return scheduler.getTask();
    }

    @Test
    public void thenTaskCallbackRunsItsContinuationOnItsExecutor() {
        List<Runnable> queued = new ArrayList<Runnable>();
        Task[] given = new Task[1];
        Task completed = then(task -> {
            given[0] = task;
            return "continued";
        }, new ExecutorRunner(queued::add));
        // The executor only queues the runnable, so right after then() the task has no result.
        assertNull(completed.getResult());

        // Running the queued runnable executes the continuation and completes the task.
        queued.get(0).run();

        assertEquals("continued", completed.getResult());
        assertNull(completed.getError());
        // The continuation is given the antecedent, not the task it completes.
        assertTrue(given[0] != null && given[0] != completed);
    }

    @Test
    public void thenTaskCallbackCompletesWithTheContinuationsOrTheExecutorsFailure() {
        IllegalStateException failure = new IllegalStateException("continuation failed");
        Task failed = then(task -> {
            throw failure;
        }, new ExecutorRunner(Runnable::run));
        assertSame(failure, failed.getError());

        RejectedExecutionException rejected = new RejectedExecutionException("no thread");
        Task refused = then(task -> "never", new ExecutorRunner(runnable -> {
            throw rejected;
        }));
        // An executor that throws on execute is wrapped in ExecutorException, with the rejection
        // as its cause.
        assertTrue(refused.getError() instanceof ExecutorException);
        assertSame(rejected, refused.getError().getCause());
    }

    @Test
    public void aResourceCloserLeavesItsRegistryOnce() {
        ResourceRegistry registry = new ResourceRegistry();
        ResourceCloser closer = registry.register(() -> { });
        ResourceCloser other = registry.register(() -> { });

        closer.close();
        // Closing twice must remove the closer only once and leave the other registration in
        // place.
        closer.close();

        // registrations is package-private, so the test reads the list directly.
        assertEquals(Arrays.asList(other), registry.registrations);
    }

    @Test
    public void closingAResourceCloserAfterItsRegistryFails() {
        ResourceRegistry registry = new ResourceRegistry();
        ResourceCloser closer = registry.register(() -> { });
        // The registry is closed first; closing the closer afterwards must throw
        // IllegalStateException.
        registry.close();

        try {
            closer.close();
            throw new AssertionError("closed after its registry");
        } catch (IllegalStateException e) {
            assertEquals("Object already closed", e.getMessage());
        }
    }

    @Test
    public void methodSignaturesCompareByNameAndParameterTypes() {
        // Two signatures built separately with the same name and parameter types must be equal
        // with equal hashes. Changing int to long makes them unequal, and equals(null) is false.
        MethodSignature signature = new MethodSignature("sdkInitialize", new Class[] {String.class, int.class});
        MethodSignature same = new MethodSignature("sdkInitialize", new Class[] {String.class, int.class});

        assertEquals(signature, same);
        assertEquals(signature.hashCode(), same.hashCode());
        assertNotEquals(signature, new MethodSignature("sdkInitialize", new Class[] {String.class, long.class}));
        assertFalse(signature.equals(null));
    }
}
