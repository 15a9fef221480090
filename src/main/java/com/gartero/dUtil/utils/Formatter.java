package com.gartero.dUtil.utils;

public class Formatter 
{
	private String m_mFormattedStr = "";
    public Formatter() 
    {
    	
	}

	/**
	 * Writes straight to standard output and leaves m_mFormattedStr untouched.
	 */
	public static void Format(String fmt, Object... args)
    { 
            System.out.format(fmt,args);     
    }
/** This converts an unsigned integer using the specified base and
* appends the result to the formatted string.
* 
* @param fill_mode
*            How to fill the string; with DecimalFill the result is cut
*            to SIZE characters, otherwise it is padded with zeros
*            (ZeroFill) or spaces.
*   @param size
*            The number of characters in the output field.
*   @param num
*            The number to convert.
*   @param base
*            The number's base.
*   @param uc
*            Not used.
*/
    public void ui2a( FillMode fill_mode, int size, int num, int base, int uc ) 
    {
    	int n = 0;
        int d = 1;
        int dgt;

        // Finds the largest power of base not above num, for example num 345 with base 10 gives d
        // = 100.
        while ( num/d >= base ) 
        {
        	d *= base;
        }
        String digits = "";
        char []charbuffer = {(char)0,(char)0};
        
        while ( d != 0 ) 
        {
          dgt = num / d;
          num %= d;
          d /= base;          
          // Leading zero digits are skipped, but the last digit (d reaches 0) is always written,
          // so 0 yields one digit.
          if ( n != 0 || dgt > 0 || d == 0 )
          {
        	  charbuffer[0] = Character.forDigit(dgt, base);
        	  digits = digits + charbuffer[0];
              ++n;
          }
        }
          if( fill_mode == FillMode.DecimalFill)
          {
        	  if(size > 0 && size < digits.length())
        		  digits = digits.substring(0, size);
          }
          else
          {
        	  if( digits.length() < size)
        	  {     		  
        		  for(int i = 0; i < size-digits.length(); i++)
        		  {
        			  m_mFormattedStr = m_mFormattedStr + ( fill_mode == FillMode.ZeroFill ? "0" : " ");            		  
        		  }
        	  }
          }
          m_mFormattedStr = m_mFormattedStr + digits; 
    }
	
	/** This converts a signed integer and appends the result to the
	* formatted string.
	* 
	* @param fill_mode
	*            How to fill the string; with DecimalFill the result is cut
	*            to SIZE characters, otherwise it is padded with zeros
	*            (ZeroFill) or spaces.
	* @param size
	*            The number of characters in the output field.
	* @param num
	*            The number to convert.
	*/
	public void i2a( FillMode fill_mode, int size, int num) 
	{
		// The '-' goes in before the digits and any padding, so with ZeroFill the zeros follow the
		// sign.
		if (num < 0) 
		{
			num = -num;
			m_mFormattedStr = m_mFormattedStr + '-';
		}

		ui2a(fill_mode, size, num, 10, 0);
	}


}
