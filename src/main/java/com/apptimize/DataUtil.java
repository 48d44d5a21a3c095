/*
 * Helpers for byte and string handling: whole-stream reads, GZIP compression, hex encoding, RSA
 * encryption in fixed-size blocks, an order-independent hash over string lists, and Adler-32
 * checksums of nested collections, maps and scalars. Algorithm, charset, format and log-message
 * names come from a string table built once in the static initializer, so every method depends on
 * that table. Checked exceptions are either rethrown unchecked through sneakyThrow or logged, with
 * an empty-string fallback. The checksum methods recurse into each other: collections and maps
 * break down into the checksums of their members.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class DataUtil {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String className = DataUtil.class.getSimpleName();

    private static final String[] strings;
    static {
        String[] encoded = new String[14];
        encoded[1]="";
        encoded[0]="";
        encoded[3]="";
        encoded[2]="";
        encoded[5]="";
        encoded[4]="";
        encoded[7]="";
        encoded[6]="";
        encoded[9]="";
        encoded[8]="";
        encoded[11]="";
        encoded[10]="";
        encoded[13]="";
        encoded[12]="";

        // Decodes the obfuscated string table in place
        for (int index = 0; index < encoded.length; index++) {
            // Each entry is transformed separately and then written back into the same slot.
            char[] chars = encoded[index].toCharArray();

            for (int pos = 0; pos < chars.length; pos++) {
                // The XOR key cycles with position modulo 5, so characters at positions 0, 5 and
                // 10 share a key. XOR is its own inverse, so the same pass both produces and
                // undoes the transform.
                switch (pos % 5) {
                    case 0:
                        chars[pos] = (char)(((int)chars[pos]) ^ '$');
                        break;
                    case 1:
                        chars[pos] = (char)(((int)chars[pos]) ^ '?');
                        break;
                    case 2:
                        chars[pos] = (char)(((int)chars[pos]) ^ 'x');
                        break;
                    case 3:
                        chars[pos] = (char)(((int)chars[pos]) ^ '^');
                        break;
                    default:
                        chars[pos] = (char)(((int)chars[pos]) ^ 'y');
                }
            }

            // Interning makes repeated lookups of an entry return one shared String instance.
            encoded[index] = (new String(chars)).intern();
        }
        strings = encoded;
    }

    public static final byte[] publicKey = (new byte[]{
    });

    public static byte[] readFully(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // Reads up to 4096 bytes at a time until read returns -1 at end of stream. Only
                // the n bytes actually read are copied.
                for (int n; -1 != (n = inputStream.read(buffer)); ) {
                    outputStream.write(buffer, 0, n);
                }
                inputStream.close();
                return outputStream.toByteArray();
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (Throwable e) {
            // Any failure, including a checked IOException, propagates unchecked, so the method
            // declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    public static byte[] toBytes(String str) {
        return str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] gzipCompress(String str) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] compressible = str.getBytes(strings[12]);
            GZIPOutputStream gzip = new GZIPOutputStream(baos);
            try {
                // The GZIP trailer is written only when the stream closes. That is why toByteArray
                // is called after the finally block and not inside the try.
                gzip.write(compressible);
            } finally {
                gzip.close();
                baos.close();
            }
            return baos.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static String gzipDecompressToString(byte[] data) throws IOException {

        // readFully closes the GZIPInputStream, so nothing stays open after decompression.
        byte[] result = readFully(new GZIPInputStream(new ByteArrayInputStream(data)));
        return new String(result, strings[0]);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The format string from the table is applied to each byte in turn, and the pieces are
            // appended in input order.
            sb.append(String.format(strings[13], b));
        }
        return sb.toString();
    }

    @SuppressWarnings("WeakerAccess")
    public static String rsaEncrypt(String data) {
        try {
            KeyFactory factory = KeyFactory.getInstance(strings[11]);
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(DataUtil.publicKey));

            Cipher cipher = Cipher.getInstance(strings[7]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Plaintext is encrypted in chunks by cipherBlocks. The joined ciphertext is
            // Base64-encoded on a single line with no line breaks.
            return android.util.Base64.encodeToString(cipherBlocks(data.getBytes(strings[10]), Cipher.ENCRYPT_MODE, cipher), android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.error(className, strings[9], e);
            // Key or cipher errors are logged, not thrown, and the caller gets an empty string.
            return "";
        } catch (UnsupportedEncodingException e) {
            //noinspection HardCodedStringLiteral
            Log.error(className, strings[8], e);
            return "";
        }
    }

    private static byte[] cipherBlocks(byte[] dataToDecrypt, int cipherMode, Cipher cipher)
            throws BadPaddingException, IllegalBlockSizeException {
        byte[] buffer = new byte[0];

        int blockSize = 128;
        if(cipherMode == Cipher.ENCRYPT_MODE) {
            // Encryption takes 100-byte plaintext chunks and decryption takes 128-byte ciphertext
            // chunks.
            blockSize = 100;
        }

        byte[] chunk = new byte[blockSize];
        for (int i = 0; i < dataToDecrypt.length; i++) {
            // At each block boundary the full chunk is finished and a new one is sized to what
            // remains. Example: 250 bytes to encrypt gives chunks of 100, 100 and 50.
            if( ( i > 0 ) && ( ( i % blockSize ) == 0 ) ) {
                buffer = concatBytes( buffer, cipher.doFinal( chunk ) );
                chunk = new byte[ dataToDecrypt.length - i > blockSize ? blockSize : dataToDecrypt.length - i ];
            }
            // The index modulo blockSize restarts at 0 in each new chunk.
            chunk[i % blockSize] = dataToDecrypt[i];
        }
        // Finishes the last partial or full chunk. For empty input the loop never runs, so one
        // zero-filled chunk of blockSize bytes goes through doFinal.
        buffer = concatBytes( buffer, cipher.doFinal( chunk ) );
        return buffer;
    }

    private static byte[] concatBytes(byte[] a, byte[] b) {
        // Returns a new array each call, so repeated concatenation copies all earlier output
        // again.
        byte[] buffer = new byte[a.length + b.length];
        System.arraycopy( a, 0, buffer, 0, a.length );
        System.arraycopy( b, 0, buffer, a.length, b.length );
        return buffer;
    }


    /**
     Hashes the sorted union of the given lists, each entry preceded by two zero bytes.
     */
    public static String computeHash(
            List<String> strings1,
            List<String> strings2,
            List<String> strings3,
            List<String> strings4) {
        try {
            // The TreeSet sorts entries and drops duplicates, so the hash does not depend on list
            // order or on which list holds an entry. Null lists are skipped.
            final SortedSet<String> sorted = new TreeSet<>();

            if (strings1 != null) sorted.addAll(strings1);
            if (strings2 != null) sorted.addAll(strings2);
            if (strings3 != null) sorted.addAll(strings3);
            if (strings4 != null) sorted.addAll(strings4);

            MessageDigest md = MessageDigest.getInstance(DataUtil.strings[6]);

            for (String s : sorted) {
                md.update((byte)0);//separator
                md.update((byte)0);//separator
                md.update(s.getBytes(DataUtil.strings[4]));
            }
            // On either exception the warning is logged and the method falls through to return an
            // empty string.
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            //noinspection HardCodedStringLiteral
            Log.warn(className, DataUtil.strings[3], e);
        } catch (UnsupportedEncodingException e) {
            //noinspection HardCodedStringLiteral
            Log.warn(className, DataUtil.strings[5], e);
        }
        return "";
    }

    private static Object normalizeNumber(Object o) {
        // Floating-point values with no fractional part are treated as longs
        if(o instanceof Double) {
            double d = (Double) o;
            // Example: 3.0 becomes 3L, which prints as "3" and so checksums the same as a Long 3.
            // 3.5 fails the comparison and stays a Double. NaN also stays unchanged, because
            // (long) NaN is 0.
            if (d == (long)d) {
                return (long)d;
            }
        }
        if(o instanceof Float) {
            float f = (Float) o;
            if (f == (long)f) {
                return (long)f;
            }
        }
        return o;
    }
    public static long checksumObject(Object obj) {
        Adler32 checksumSummer = new Adler32();

        if(obj instanceof Collection<?>) {
            long total = 0;
            Collection<?> l = (Collection<?>)obj;
            for (Object o : l) {
                // XOR makes the result independent of iteration order. Two equal elements cancel
                // out, and an empty collection totals 0.
                total ^= checksumObject(o);
            }
            // The combined total is hashed again as eight bytes through a fresh Adler32.
            updateChecksum(checksumSummer, total);
            return checksumSummer.getValue();
        }

        if(obj instanceof Map<?,?>) {
            updateChecksum(checksumSummer, checksumMap((Map<?,?>)obj));
            return checksumSummer.getValue();
        }

        if(obj == null) {
            // Null is checksummed as the bytes of a fixed table entry.
            checksumSummer.update(strings[2].getBytes());
        } else {
            // The bytes come from toString in the platform default charset, after numbers are
            // normalized.
            checksumSummer.update(normalizeNumber(obj).toString().getBytes());
        }
        return checksumSummer.getValue();
    }

    public static long checksumMap(Map<?,?> m) {
        long total = 0;
        // use a stable method for checksumming
        Adler32 checksumSummer = new Adler32();
        for(Map.Entry<?,?> entry : m.entrySet()) {
            long keyChecksum = checksumObject(entry.getKey());
            // Key checksum then value checksum feed one Adler32, so swapping a key and its value
            // changes the entry's result.
            updateChecksum(checksumSummer, keyChecksum);

            long valueChecksum = checksumObject(entry.getValue());
            updateChecksum(checksumSummer, valueChecksum);

            // Entry results are XORed together, so the map's iteration order does not matter. An
            // empty map returns 0.
            total ^= checksumSummer.getValue();
            // Resetting keeps each entry's checksum independent of the entries before it.
            checksumSummer.reset();
        }

        return total;
    }


    public static void updateChecksum(Checksum cs, long value) {
        // ByteBuffer writes the long big-endian into exactly eight bytes.
        byte[] longAsBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array();
        cs.update(longAsBytes, 0, longAsBytes.length);
    }

    public static void verifySerializable(Object o) {
        // The serialization check runs only when BuildConfig.PRODUCTION is true. A failure is
        // logged as a warning and never thrown.
        if(BuildConfig.PRODUCTION) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            } catch (IOException e) {
                Log.warn(className, strings[1], e);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so any Throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never returns.
        throw (T) thrown;
    }
}
