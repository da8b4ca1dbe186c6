package com.lanbeto.platform.management;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Utility methods for the AdminService tools.
 */
class AdminServiceUtils {
    
    /**
     * Parses a properties string, which contains multiple
     * properties of the format:
     * <p>
     * name1=value1 name2=value2 ...
     * </p>
     * If names or values contain spaces, quotes must be
     * used, e.g.:
     * <p>
     * name1="value with spaces" name2=value2 ...
     * </p>
     * If the empty string is used as a value, it must
     * be quoted with a ""."
     * <p>
     * @param properties String holding the properties to be parsed.
     * @return a Properties object containing the parsed properties.
     * @throws IllegalArgumentException if the properties string is improperly formatted.
     */
    public static Properties parseProperties(String properties) throws IllegalArgumentException {
        
        // Example: `a=1 b="x y" c=""` yields a="1", b="x y" and c="". A null argument throws at
        // trim(), and whitespace-only input returns an empty result.
        int i = 0;
        int x = 0;
        String data = properties.trim();
        Logger logger = Logger.getLogger("");
        Properties result = new Properties();
        
        if (data.length() == 0)
        {
            // nothing to do, no properties to parse
            return result;
        }
        
        Boolean inQuotes = false;
        String prop = null;
        String name = null;
        String value = null;
        
        // Each pass consumes one name=value pair. A repeated name keeps its last value, and names
        // are not trimmed, so "a =1" stores "a ".
        do /* while data is non empty and there's more to parse */ 
        {
            // locate the = separator i.e. name=value
            i = data.indexOf(NameValueSeparator.charValue());
            // Text with no '=' left, such as a trailing "b", is rejected.
            if (i == -1)
            {
                // invalid format, missing name=value
                String msg = "Invalid property [" + data + "] must use \'=\' separator.";
                logger.warning(msg);
                IllegalArgumentException ex = new IllegalArgumentException(msg);
                throw ex;
            }
            
            // we have name (up to the separator)
            name = data.substring(0, i);
            
            // strip the name off the data
            data = data.substring(i + 1);
            // Only a value missing at the very end is rejected. "a= b=2" stores a as "" because
            // the space follows directly.
            if (data.length() == 0)
            {
                // invalid format, missing name=value
                String msg = "Invalid property [" + name + "] must have a value.";
                logger.warning(msg);
                IllegalArgumentException ex = new IllegalArgumentException(msg);
                throw ex;
            }
            
            if (data.charAt(0) == '"') 
            {
                // quote text i.e. "value with spaces" or ""
                data = data.substring(1);  // trim the quote
                
                // The value ends at the next quote; there is no escape for a quote inside a value.
                i = data.indexOf('\"');
                if (i == -1)
                {
                    // unmatched quotes
                    String msg = "Unbalanced quoted values in [" + properties + "].";
                    logger.warning(msg);
                    IllegalArgumentException ex = new IllegalArgumentException(msg);
                    throw ex;
                }
                // quoted text, extract the value part
                value = data.substring(0, i);
                // Text right after the closing quote begins the next name even without a space, so
                // `a="x"y=1` also sets y.
                data = data.substring(i + 1).trim();
            }
            else
            {
                // search for next separator, space separated values without quotes
                i = data.indexOf(PropertySeparator.charValue());
                if (i == -1)
                {
                    // we at the end of the string
                    value = data;
                    // Null data ends the loop after storing this last pair.
                    data = null;
                }
                else
                {
                    value = data.substring(0, i);
                    data = data.substring(i + 1).trim();
                }
            }
            // save the name-value pair
            result.setProperty(name, value);
        }
        while (data != null && data.length() != 0);

        return result;
    }
    
    /**
     * Get list of parameter names and values from a set of properties.
     * <p>If there are two properties 'a' and 'b' in the properties file, with
     * values "1" and "2" respectively, returns:
     * [ "a", "1", "b", "2" ]
     * </p>
     * @param props properties to get parameters list from.
     * @return an array containing list of parameters [name,value,...] 
     */
    public static String[] getParameters(Properties props)
    {
        int size = props.size();
        // Returns null, not an empty array, when there are no properties.
        if (size == 0)
        {
            return null;
        }
        String[] result = new String[ size * 2 ]; // room for name-value pair twice length of properties
        int i = 0;

        // insert [ name, value ] into the parameter list
        Set<String> list = props.stringPropertyNames();
        // Pairs follow the set's iteration order, which is not defined.
        for (String name : list)
        {
            String value = props.getProperty(name);
            result[i++] = name;
            result[i++] = value;
        }
        return result;
    }
    
    /**
     * static method to verify that parameters passed into a procedure are valid and
     * don't need to be modified for the name/type entries to be valid.
     * 
     * This is done by looking for any elements of the form
     * ( "String", <value> ), and replacing them with 
     * ( new String(""), <value> ).
     * 
     * @param params parameters to be checked.
     */
    public static void checkParameters(Object[] params)
    {
        // Tracks the position by hand because the for-each loop gives no index. Matching elements
        // are replaced in place with a new empty String.
        int idx = 0;
        for (Object o : params)
        {
            if (o != null && o instanceof String)
            {
                String s = (String)o;
                if (s.equals("String"))
                {
                    params[idx] = new String("");
                }
            }
            idx++;
        }
    }
    
    // Property separator, note that data is space separated
    // i.e. name1=value1 name2=value2 ...
    static Character PropertySeparator = ' ';
    /**
     * Boxed characters; the parser reads them through charValue().
     */
    static Character NameValueSeparator = '=';
}
