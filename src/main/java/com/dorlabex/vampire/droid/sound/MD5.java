/*
 * Computes a file's MD5 as a 32-character uppercase hex string, reading it in 1 KB chunks; any
 * failure, such as a missing file, yields null instead of an exception.
 */
package com.dorlabex.vampire.droid.sound;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

    private MD5() {}

    public static String calcSum( String filepath ) {
        String digestString = null;
    	InputStream ins = null;
    	try {
	        ins = new FileInputStream( filepath );
	        byte[] buffer = new byte[1024];
	        MessageDigest digest = MessageDigest.getInstance( "MD5" );
	        int size = 0;
	        while ( size != -1 ) {
	            size = ins.read(buffer);
	            if (size > 0) {
		            digest.update( buffer, 0, size );
	            }
	        }
	        digestString = convertHashToString( digest.digest() );
    	} catch (Exception e) {
    	} finally {
    		if (ins != null) {
    			try {
    				ins.close();
    			} catch (Exception e) {
    			}
    		}
    	}
        return digestString;
    }

    private static String convertHashToString( byte[] hash ) {
        String retval = "";
        for ( int i = 0; i < hash.length; i++ ) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps two with a
            // leading zero, so byte 0x0a becomes "10a" and then "0a".
            retval += Integer.toString( ( hash[i] & 0xff ) + 0x100, 16 ).substring( 1 );
        }
        return retval.toUpperCase();
    }

}
