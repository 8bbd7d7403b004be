/*
 * Encrypts or decrypts whole files or byte arrays in memory with AES, using a key built from a
 * string. The four public methods only pick the cipher mode and hand off to one of two private
 * workers. Those workers report any failure through CXClient.ReportException instead of throwing.
 */
package media.mti.com.connexus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Merely eases some implementation details for in memory encryption of files
 */
public class CryptoUtils
{
    private static final String ALGORITHM = "AES";
    /**
     * Plain "AES" leaves the mode and padding to the provider default, so encryption and
     * decryption must run with the same defaults.
     */
    private static final String TRANSFORMATION = "AES";

    public static void encryptFile(String key, File inputFile, File outputFile)
    {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    public static void decryptFile(String key, File inputFile, File outputFile)
    {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    }

    public static byte[] encryptBytes(String key, byte[] inputBytes)
    {
        return doCryptoForBytes(Cipher.ENCRYPT_MODE, key, inputBytes);
    }

    public static byte[] decryptBytes(String key, byte[] encryptedBytes)
    {
        return doCryptoForBytes(Cipher.DECRYPT_MODE, key, encryptedBytes);
    }

    private static void doCrypto(int cipherMode, String key, File inputFile, File outputFile)
    {
        try
        {
            // key.getBytes() uses the platform charset and must yield 16, 24 or 32 bytes, or init
            // fails and the error is reported; a 16-character ASCII key gives AES-128.
            Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            FileInputStream inputStream = new FileInputStream(inputFile);
            // The whole file is held in memory, in an array sized by the int cast of its length.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);

            byte[] outputBytes = cipher.doFinal(inputBytes);

            // The output file is opened only after doFinal succeeds, so a failed crypto step
            // leaves it untouched.
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(outputBytes);

            inputStream.close();
            outputStream.close();
        }
        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    private static byte[] doCryptoForBytes(int cipherMode, String key, byte[] inputBytes)
    {
        try
        {
            Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);
            return cipher.doFinal(inputBytes);
        }
        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }

        // Callers get null on any failure, such as a wrong key on decrypt.
        return null;
    }
}
