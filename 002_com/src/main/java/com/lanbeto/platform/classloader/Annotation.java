/*
 * Wraps an ASM AnnotationNode read from class bytes as a name-to-value map, so callers can read
 * annotation elements by name and supply a default for absent ones. The constructor copies the
 * node's element pairs once. Each getter then casts the stored object to the type it expects, and
 * getAnnotation wraps a nested annotation node in a new Annotation on request.
 */
package com.lanbeto.platform.classloader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.tree.AnnotationNode;

class Annotation
{
    private Map<String, Object> m_elements = new HashMap<String, Object>();

    Annotation(AnnotationNode basis)
    {
        // values is null when the annotation was written with no explicit elements; the map then
        // stays empty and every lookup misses.
        if (basis.values != null)
        {
            // Values alternate between element name and element value.
            for (Iterator<Object> iter = basis.values.iterator();
                iter.hasNext();)
            {
                String fieldName = (String)iter.next();
                assert iter.hasNext();
                Object obj = iter.next();
                m_elements.put(fieldName, obj);
            }
        }
    }
            
    boolean hasElement(String name)
    {
        return m_elements.containsKey(name);
    }
    
    String getEnumConst(String name, String defaultValue)
    {
        // ASM stores an enum value as a two-element array holding the type descriptor and the
        // constant name, so index 1 is the constant name.
        String[] vals = (String[])m_elements.get(name);
        return (vals == null) ? defaultValue : vals[1];
    }
    
    long getLong(String name, long defaultValue)
    {
        // An element stored with a different type makes this cast throw ClassCastException instead
        // of falling back to the default.
        Long value = (Long)m_elements.get(name);
        return (value == null) ? defaultValue : value;        
    }

    int getInt(String name, int defaultValue)
    {
        Integer value = (Integer)m_elements.get(name);
        return (value == null) ? defaultValue : value;        
    }

    boolean getBoolean(String name, boolean defaultValue)
    {
        Boolean value = (Boolean)m_elements.get(name);
        return (value == null) ? defaultValue : value;        
    }
    
    String getString(String name, String defaultValue)
    {
        String value = (String)m_elements.get(name);
        return (value == null) ? defaultValue : value;        
    }
    
    Annotation getAnnotation(String name)
    {
        AnnotationNode value = (AnnotationNode)m_elements.get(name);
        return (value == null) ? null : new Annotation(value);        
    }
}
