/*
 * Small string helpers: inserting a space every N characters, replacing numbered %i placeholders,
 * and trimming every element of an array.
 */
package pl.pelritec.procertum.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils 
{
    public static String addSpaces(String str, int interval)
    {
        StringBuffer sb = new StringBuffer(str);
        // An interval of zero or less returns the text unchanged.
        if (interval > 0)
        {
            int len = sb.length();

            // gdy dlugosc jest wielokrotnoscia interwalu nie dodajemy na koncu spacji
            if (len > 0 && len % interval == 0)
            {
                len--;
            }

            // Example: "0ABC" with interval 2 has len 4, reduced to 3, so one space goes in at
            // index 2, giving "0A BC"; each earlier insertion shifts later positions by one, hence
            // the (i - 1) term.
            for (int i = 1; i <= len / interval ; i++)
            {
                sb.insert(interval * i + (i - 1), " ");
            }
        }

        return sb.toString();
    }
    
    public static String replaceParams(String str, String[] params){

		if(params != null)
		{
			// Placeholders are replaced in index order with String.replace. A null parameter is
			// written as the text null, and a null params array leaves str unchanged.
			for (int i = 0;i < params.length; i++)
			{
				if(params[i] != null)
					str = str.replace("%" + i, params[i]);
				else
					str = str.replace("%" + i, "null");
			}
		}
        return str;
    }
    
    public static String[] deepTrim(String[] arr)
    {
        // arr and each of its elements must be non-null; the result is a new array of the same
        // length.
        List<String> list = new ArrayList<String>();
        for(String e : arr)
        {
            list.add(e.trim());
        }
        return list.toArray(new String[0]);
    }

}
