package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class UrlCodec {

    static String defaultEncoding = null;

    /**
     * Only ASCII letters, digits and '-', '.', '*' pass unchanged. Everything else, including
     * space and '_', is percent-encoded.
     */
    private static boolean isUnreserved(char c) {
        // alphanum
        {
            if (c >= 'a' && c <= 'z')
                return true;
            if (c >= 'A' && c <= 'Z')
                return true;
            if (c >= '0' && c <= '9')
                return true;
        }

        // mark
        {
            if (c == '-' ||  c == '.' || c == '*') {
                return true;
            } 

        }

        return false;
    }

    private UrlCodec()
    {}

    /**
     *  Encodes a string using the rules of the <code>x-www-form-urlencoded</code> MIME format.
     *  All characters are converted to bytes using the specified encoding. The 
     *  bytes are then written into the output buffer according to the following rules: <br>
     *  <ul>
     *  <li>The ASCII characters a-z, A-Z, 0-9, '-', '.', and '*' are written unmodified.</li>
     *  <li>All other byte values are converted to the 3 character string "%XY", where XY is the two-digit hexadecimal representation of the byte value.</li>
     *  </ul>
     *     
     * @param s         the string to encode
     * @param encoding  the character encoding to use
     * @return The encoded string, or the original string if no encoding was needed
     * @throws UnsupportedEncodingException 
     */
    public static String encode(String s, String encoding) throws UnsupportedEncodingException
    {
        int inputlen = s.length();
        boolean needToChange = false;
        // Unchanged characters go straight into output. Others are encoded through ba and appended
        // as hex.
        StringBuffer output = new StringBuffer(inputlen);

        int bufferSize = 10;

        ByteArrayOutputStream ba = new ByteArrayOutputStream(bufferSize);
        OutputStreamWriter writer = new OutputStreamWriter(ba, encoding);
        boolean wroteUnencodedChar = false;

        for(int i = 0; i < s.length(); i++)
        {
            int c = s.charAt(i);
                        
            //Common case with ascii codes - written directly
            if(isUnreserved((char)c))
            {
                output.append((char)c);
                wroteUnencodedChar = true;
            }
            else
            {   

                //After unreserved characters a fresh writer is used
                try
                {
                    // The writer is replaced only after an unchanged character, so consecutive
                    // encoded characters share one writer.
                    if(wroteUnencodedChar)
                    {
                        wroteUnencodedChar = false;
                        writer = new OutputStreamWriter(ba, encoding);                    
                    }
					        		
                    //write the char to the encoded bytes
                    writer.write(c);		

                    //handle a surrogate pair as well
                    if(c >= '\ud800' && c <= '\udbff' && (i + 1) < s.length())
                    {
                        // A high surrogate followed by a low surrogate is written as one pair, so
                        // the encoder sees the full code point. U+1F600 in UTF-8 becomes
                        // %F0%9F%98%80.
                        char next = s.charAt(i + 1);
                        if(next >= '\udc00' && next <= '\udfff')
                        {
                            writer.write(next);
                            i++;
                        }
                    }
					        
                    writer.flush();	

                }
                catch(IOException exception)
                {
                    // If encoding fails, the buffer is cleared and the character is left out of
                    // the result.
                    ba.reset();
                    continue;
                }
				    
                byte[] bytes = ba.toByteArray();
					    			    		
                //Output each byte as % hex characters
                for(int j = 0; j < bytes.length; j++)
                {
                    output.append('%');
				        
                    // The mask drops the sign extension of negative bytes. toDigit returns
                    // lowercase, and subtracting 32 makes it uppercase, so byte 0xE4 becomes
                    // "%E4".
                    char ch = toDigit((bytes[j] >> 4) & 0xF, 16);
					    	
                    // converting to use uppercase letter as part of the
                    // hex value if ch is a letter.
                    if(ch >= 'a' && ch <= 'z')
                    {
                        ch -= (char)32;
                    }
					    	
                    output.append(ch);
            		
                    ch = toDigit(bytes[j] & 0xF, 16);
					    			
                    if(ch >= 'a' && ch <= 'z')
                    {
                        ch -= (char)32;
                    }
					    			
                    output.append(ch);
                }

				   
                // ba is cleared so the next encoded character starts with no leftover bytes.
                ba.reset();
			
                needToChange = true;
            }

        }

        // If nothing was encoded, the original string is returned: "abc" stays "abc", while "a b"
        // becomes "a%20b".
        return (needToChange? output.toString() : s);
    }





    /**
     *  Decodes a <code>application/x-www-form-urlencoded</code> string.
     *  The plus sign "<code>+</code>" is converted into a space and every
     *  "<code>%<I>xy</I></code>" sequence is converted back into its byte,
     *  the bytes being decoded with the given encoding.
     *
     * @param  s	the <code>String</code> to decode
     * @param  enc   The name of a character encoding.
     * @return      The decoded value of the String passed in as a parameter.
     * @exception  UnsupportedEncodingException  
     */
    public static String decode (String s, String enc)
        throws UnsupportedEncodingException{
	
	
        boolean needToChange = false;
        int numChars = s.length();
        // The initial capacity is halved only for inputs over 500 characters.
        StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
        int i = 0;

        // An empty encoding name is rejected before any decoding starts.
        if (enc.length() == 0) {
            throw new UnsupportedEncodingException ("URLDecoder: empty string enc parameter");
        }

        char c;
        byte[] bytes = null;		
        while (i < numChars) {
            c = s.charAt(i);
			
            switch (c) {
            case '+':
                sb.append(' ');
                i++;
                needToChange = true;
                break;
            case '%':
		
                // The byte array is sized for the remaining chars,
                // 3 chars per byte
                try {
			
                    // Allocated once at the first '%', sized for all remaining characters at three
                    // per byte. Later runs are shorter, so the array always fits. "%E4%BD%A0"
                    // needs 3 bytes.
                    if (bytes == null)
                        bytes = new byte[(numChars-i)/3];
                    int pos = 0;
		    
                    // Consumes a whole run of consecutive %XY escapes and decodes the run at once,
                    // so multi-byte characters stay together. In UTF-8, "%E4%BD%A0" becomes one
                    // character.
                    while ( ((i+2) < numChars) && (c=='%')) {
                        bytes[pos++] =  (byte) Integer.parseInt(s.substring(i+1,i+3), 16);
                        i+= 3;
                        if (i < numChars)
                            c = s.charAt(i);
                    }

                    // A trailing, incomplete byte encoding such as "%x" will cause an
                    // exception to be thrown

                    if ((i < numChars) && (c=='%'))
                        throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");

                    sb.append(new String(bytes, 0, pos, enc));
                    needToChange = true;
                } catch (NumberFormatException e) {
                    // Bad hex digits surface as IllegalArgumentException, not
                    // NumberFormatException.
                    throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
                }
            break;
            default:
                sb.append(c);
                i++;
                break;
            }

		
		
        }
		
        return (needToChange? sb.toString() : s);
    }



    	/**
	 * Convenience function for getting the character of a digit value.
	 *
	 * @param c the digit value to be converted
	 * @param radix the radix for the conversion (2 to 36)
	 * @return the lowercase character for <code>c</code> in <code>radix</code>, or 0 if invalid
	 */
		public static char toDigit(int c, int radix)
		{
			// A digit out of range, or a radix outside 2 to 36, gives character 0. toDigit(11, 16)
			// is 'b'.
			if(c >= radix || c <0)
			{

				return (char) 0;
			}

			if(radix < 2 || radix > 36)
			{

				return (char) 0;
			}

			if(c < 10)
			{
				c = '0' + c;
			}
			else
			{
				c = 'a' + c - 10; 
			}

			return (char)c;


		}

}
