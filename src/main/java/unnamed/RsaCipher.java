/*
 * Turns RSA-encrypted data back into plain bytes with a caller-supplied X.509 public key, and
 * checks SHA1-with-RSA signatures against a fixed embedded key. decryptChunks splits its input on
 * the DELIMITER byte marker, passes each piece to decryptWithKey and joins the results in order.
 * Decryption failures come out as the original exception through rethrow, while signature checking
 * reports any failure as false.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

public class RsaCipher {

    /**
     * #PART#
     */
    public static final byte[] DELIMITER = ("#PART#").getBytes();

    /**
     * RSA/ECB/PKCS1Padding
     *
     * @param content : data to decrypt
     * @param key     : Publickey
     * @return decrypted data
     */
    public static byte[] decryptWithKey(byte[] content, byte[] key) {
        try {
            // The key must be an X.509 SubjectPublicKeyInfo encoding, otherwise generatePublic
            // throws.
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(content);
        } catch (Throwable e) {
            // Any failure, such as a malformed key or bad padding, propagates as the original
            // exception and ends a decryptChunks call part way through.
            throw rethrow(e);
        }
    }

    /**
     * Decrypt the whole stream chunk by chunk.
     * Chunks are separated by DELIMITER and each one is decrypted on its own.
     *
     * @param content : data to decrypt
     * @param key     : PublicKey
     * @return decrypted stream
     */
    public static byte[] decryptChunks(byte[] content, byte[] key) {
        int delimiterLength = DELIMITER.length;
        // With an empty marker there is nothing to split on, so the whole input is decrypted as a
        // single block.
        if (delimiterLength <= 0)
            return decryptWithKey(content, key);

        int bodyLength = content.length;
        int chunkOffset = 0;
        int bodyOffset;

        // Decrypted bytes from every chunk collect here in input order; an empty input skips the
        // loop and yields an empty array.
        List<Byte> listByte = new ArrayList<>(1024);

        for (bodyOffset = 0; bodyOffset < bodyLength; ++bodyOffset) {
            boolean firstByteIsDelimiter = false;
            if (delimiterLength > 1) {
                if (content[bodyOffset] == DELIMITER[0]) {
                    // A marker is only recognised when at least one byte follows it, so a marker
                    // in the final bytes stays part of the last chunk.
                    if (bodyOffset + delimiterLength < bodyLength) {
                        boolean _matched = false;
                        for (int i = 1; i < delimiterLength; ++i) {
                            if (DELIMITER[i] == content[bodyOffset + i]) {
                                if (i == delimiterLength - 1)
                                    _matched = true;
                            } else
                                break;
                        }
                        firstByteIsDelimiter = _matched;
                    }
                }
            } else
                firstByteIsDelimiter = (content[bodyOffset] == DELIMITER[0]);

            int chunkLength;
            byte[] chunkContent;

            // Reaching the final byte closes the current chunk, including that byte, whether or
            // not a marker starts there.
            if (bodyOffset == bodyLength - 1) { // last chunk

                chunkLength = bodyLength - chunkOffset;

                chunkContent = new byte[chunkLength];
                System.arraycopy(content, chunkOffset, chunkContent, 0, chunkContent.length);

                byte[] decrypted = decryptWithKey(chunkContent, key);
                for (byte b : decrypted)
                    listByte.add(b);

                bodyOffset += delimiterLength;
                chunkOffset = bodyOffset;
                --bodyOffset;

            } else if (firstByteIsDelimiter) {

                // Example: for AAA#PART#BBB the marker is found at offset 3, so this chunk is
                // offsets 0 to 2; the offsets then jump to 9, and the final byte at 11 closes the
                // chunk 9 to 11.
                chunkLength = bodyOffset - chunkOffset;
                chunkContent = new byte[chunkLength];
                System.arraycopy(content, chunkOffset, chunkContent, 0, chunkContent.length);

                byte[] decrypted = decryptWithKey(chunkContent, key);
                for (byte b : decrypted)
                    listByte.add(b);

                // The offset is moved past the marker and then stepped back one, so the loop
                // increment lands on the first byte of the next chunk.
                bodyOffset += delimiterLength;
                chunkOffset = bodyOffset;
                --bodyOffset;
            }

        }

        // Unboxes the collected bytes into the result array.
        byte[] out = new byte[listByte.size()];
        int i = 0;
        Iterator<Byte> iterator = listByte.iterator();
        while (iterator.hasNext()) {
            out[i] = iterator.next();
            ++i;
        }

        return out;
    }

    /**
     * Verify the signature with the content and PublicKey (digest)
     *
     * @param content   :  original message
     * @param signature : message signature
     * @return true : valid
     * false : invalid
     */
    public static boolean verifySignature(String content, String signature) {
        try {
            // The content is base64-decoded first, so the signature is checked over the decoded
            // bytes, not over the text.
            byte[] buffer = Base64Codec.decode(content);
            // Verification always uses this embedded public key, never one passed in.
            byte[] keyBytes = Base64Codec.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCfqXgH2qLcUl2GON/36Kn5O3iZ\n" +
                    "ej+D3N5/LQ+USj3tniIxelTy2M4q369PlKc5hvNflvtwwT66KSELSJyCG0szlDRq\n" +
                    "LsuRoIkepxWWaziMZcv/PUz19F9vSMrQq7ZgK6KIibjYgwjp7zMK3SPv7sAaRSon\n" +
                    "ht+A67C4XixAmvV7YQIDAQAB");

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);

            Signature sig = Signature.getInstance("SHA1WithRSA");
            sig.initVerify(pubKey);
            sig.update(buffer);

            // A false result means the signature did not match; exceptions, including malformed
            // base64 or key data, are printed and also reported as false.
            return sig.verify(Base64Codec.decode(signature));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /* Rethrows any throwable, checked or not, without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic type is erased, so this cast checks nothing and the original throwable is
        // thrown as is; the RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
