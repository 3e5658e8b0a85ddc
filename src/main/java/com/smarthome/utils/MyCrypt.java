/*
 * Provides static crypto helpers: MD5, AES in ECB mode without padding, RSA with PKCS#1 padding,
 * hex conversion, and a password scheme keyed by a device serial number. encrypt_passwd and
 * decrypt_passwd derive the same AES key. They take the MD5 of the formatted serial and swap two
 * of its bytes, chosen from the serial's digit sum. aes_ecb_init fills the static key and cipher
 * that the one-argument aes_ecb_decrypt uses, so it must be called first. That shared cipher has
 * no locking around it.
 */
package com.smarthome.utils;

import com.smarthome.proto.DsProtocol;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MyCrypt {
	public static final String public_key = "12345";
	/**
	 * These fields are set by aes_ecb_init and used by the one-argument aes_ecb_decrypt.
	 */
	private static SecretKeySpec skeySpec;
	private static Cipher cipher;

	/**
	 * Hashes the first len bytes and returns the 16-byte MD5 digest.
	 */
	public static final byte[] encodeByMd5( byte[] bytes, int len ) throws NoSuchAlgorithmException 
	{
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update(bytes, 0, len );
        return md5.digest();
	}

	/**
	 * With NoPadding the input length must be a multiple of 16, or doFinal throws. The key must be
	 * 16, 24 or 32 bytes long.
	 */
	public static final byte[] aes_ecb_decrypt( byte[] key, byte[] encrypted )  throws Exception 
	{
		SecretKeySpec skeySpec = new SecretKeySpec( key, "AES" );
		Cipher cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
		cipher.init( Cipher.DECRYPT_MODE, skeySpec );

		return cipher.doFinal( encrypted );
	}
	
	public static final void aes_ecb_init( byte[] key )  throws Exception 
	{
		skeySpec = new SecretKeySpec( key, "AES" );
		cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
		cipher.init( Cipher.DECRYPT_MODE, skeySpec );
	}
	
	/**
	 * Throws NullPointerException if aes_ecb_init has not been called.
	 */
	public static final byte[] aes_ecb_decrypt( byte[] encrypted )  throws Exception 
	{
		return cipher.doFinal( encrypted );
	}
	
	public static final byte[] aes_ecb_encrypt( byte[] key, byte[] password )  throws Exception 
	{
		SecretKeySpec skeySpec = new SecretKeySpec( key, "AES" );
		Cipher cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
		cipher.init( Cipher.ENCRYPT_MODE, skeySpec );

		return cipher.doFinal( password );
	}
	
    /**
     * With PKCS#1 padding the input may be at most the modulus length in bytes minus 11.
     */
    public static final byte[] rsa_ecb_encrypt( byte[] public_key,
			byte[] encryptBytes ) throws Exception {
		// An RSA cipher takes an RSA key: public_key holds it X.509-encoded.
		PublicKey rsaKey = KeyFactory.getInstance( "RSA" ).generatePublic(
				new X509EncodedKeySpec( public_key ) );
		// create cipher
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.ENCRYPT_MODE, rsaKey );

		return cipher.doFinal( encryptBytes );
	}
	
	/**
	 * BigInteger(1, ...) reads the modulus bytes as a positive number, even when the top bit is
	 * set.
	 */
	public static final byte[] rsa_ecb_decrypt( byte[] private_key,
			String privateExponent, byte[] decryptBytes ) throws Exception {
		// private_key holds the modulus (big-endian) and privateExponent the exponent in decimal.
		PrivateKey rsaKey = KeyFactory.getInstance( "RSA" ).generatePrivate( new RSAPrivateKeySpec(
				new BigInteger( 1, private_key ), new BigInteger( privateExponent ) ) );
		// create cipher
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.DECRYPT_MODE, rsaKey );

		return cipher.doFinal( decryptBytes );
	}
	
	/**
	 * Decrypts a hex string with the serial-derived key and returns text up to the first zero
	 * byte. The key is MD5(formatted serial), and the loop sums the decimal digits of sn. For sn =
	 * 123 the sum is 6, which is under 10, so key[6] swaps with key[0]. For sn = 987 the sum is
	 * 24, so key[4] swaps with key[2]. Any failure returns null.
	 */
	public static final String decrypt_passwd( long sn, String encrypted ) {
		try {
			byte[] key = encodeByMd5( DsProtocol.getInstance().formatSn(sn).getBytes(),
					DsProtocol.getInstance().formatSn(sn).getBytes().length );
			int sum = 0;
			while ( ( sn / 10 ) > 0 ) {
				sum += sn % 10;
				sn /= 10;
			}
			sum += sn;
			int exchange1 = 0;
			int exchange2 = 0;
			if( sum < 10 )
			{
				exchange1 = sum;
				exchange2 = 0;
			}
			else
			{
				exchange1 = sum % 10;
				exchange2 = sum / 10;
			}
			byte temp = key[exchange2];
			key[exchange2] = key[exchange1];
			key[exchange1] = temp;
			byte[] str_encrypted = hex2byte(encrypted);
			byte[] pwd_byte = aes_ecb_decrypt( key, str_encrypted );
			int len = 0;
			
			// The length stops at the first zero byte, which drops the zero padding that
			// encrypt_passwd added. With no zero byte the whole block is used.
			for(int i = 0; i < pwd_byte.length; i++) {
				if(pwd_byte[i] != 0) {
					len++;
				}
				else {
					break;
				}
			}
			String result = new String(pwd_byte, 0, len, "UTF-8");
			return result;
		} catch ( Exception e ) {
			e.printStackTrace();
			try {
				return null;
			} catch ( Exception e1 ) {
				e1.printStackTrace();
			}
		}
		return null;
	}
	
    /**
     * Uses the same key derivation as decrypt_passwd. The password bytes fill a zero-padded
     * 64-byte block, and bytes past 64 are dropped. 64 is a multiple of 16, so AES without padding
     * accepts it, and the result is 128 uppercase hex characters. Any failure returns null.
     */
    public static final String encrypt_passwd( long sn, String passwd ) {
    	
        try {
            byte[] key = encodeByMd5( DsProtocol.getInstance().formatSn(sn).getBytes(), DsProtocol.getInstance().formatSn(sn).getBytes().length );
            int sum = 0;
            while ((sn / 10) > 0) {
                sum += sn % 10;
                sn /= 10;
            }
            sum += sn;
            int exchange1 = 0;
            int exchange2 = 0;
            if (sum < 10) {
                exchange1 = sum;
                exchange2 = 0;
            } else {
                exchange1 = sum % 10;
                exchange2 = sum / 10;
            }
            byte temp = key[exchange2];
            key[exchange2] = key[exchange1];
            key[exchange1] = temp;
            byte[] data = new byte[64];
            for (int i = 0; i < data.length; ++i) {
                if (i < passwd.getBytes().length) {
                    data[i] = passwd.getBytes("UTF-8")[i];
                } else {
                    data[i] = 0;
                }
            }
            byte[] pwd = aes_ecb_encrypt(key, data);
            return byte2hex(pwd);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }
	
	/**
	 * Each byte becomes two hex digits, zero-padded. For example, {0x0A, 0xFF} becomes "0AFF".
	 */
	public static final String byte2hex( byte[] b ) // 二进制转字符串
	{
		StringBuffer sb = new StringBuffer( b.length * 2 );
		String tmp = "";
		for ( int n = 0; n < b.length; n++ ) 
		{
			tmp = Integer.toHexString( b[n] & 0XFF );
			if ( tmp.length() == 1 ) 
			{
				sb.append( "0" );
			}
			sb.append( tmp );
		}
		return sb.toString().toUpperCase(); // 将字母变成大写

	}

	/**
	 * Null or fewer than two characters gives an empty array. With an odd length the last
	 * character is ignored, and a non-hex pair throws NumberFormatException. For example, "0aFF"
	 * gives {0x0A, (byte) 0xFF}.
	 */
	public static final byte[] hex2byte( String inputString ) {
		if ( inputString == null || inputString.length() < 2 ) {
			return new byte[0];
		}
		inputString = inputString.toLowerCase();
		int l = inputString.length() / 2;
		byte[] result = new byte[l];
		for ( int i = 0; i < l; ++i ) {
			String tmp = inputString.substring( 2 * i, 2 * i + 2 );
			result[i] = (byte) ( Integer.parseInt( tmp, 16 ) & 0xFF );
		}
		return result;
	}
}
