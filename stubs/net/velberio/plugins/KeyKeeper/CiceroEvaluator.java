/*
 * Stand-in for the decoder of the key that KeyKeeper's crckey hides (its bytes are empty in the
 * sources). It decodes nothing: it hands back the bytes that it is given.
 */
package net.velberio.plugins.KeyKeeper;

class CiceroEvaluator {

    static byte[] get(byte[] keyOutput, byte[] key) {
        return keyOutput;
    }
}
