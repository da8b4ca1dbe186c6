/*
 * Finds the engine's JavaCallback through its ByEngine key and builds a Seat from each program
 * argument through callConstructor. Each new seat is printed together with whether a ByName lookup
 * returns the same object, and a final line gives the callback's class and the JavaCallback count.
 * Everything runs in one transaction through QueryApp.tx.
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.lanbeto.platform.swmetadii.JavaCallback;
import com.lanbeto.platform.swmetadii.NameValue;

/**
 * The engine's Metadii (made at node start) builds an object from a type name and name/value
 * strings; each argument is one object: name=value pairs separated by commas.
 */
public class MetadiiApp
{
    public static void main(String[] args) throws Exception
    {
        QueryApp.tx(() ->
        {
            // The key value is the current engine instance, so the query matches the callback of
            // this engine only.
            KeyQuery<JavaCallback> q = new KeyManager<JavaCallback>().createKeyQuery(JavaCallback.class, "ByEngine");
            KeyFieldValueList v = new KeyFieldValueList();
            v.add("engineId", EngineServices.getEngineInstance());
            q.defineQuery(v);
            JavaCallback metadii = q.getSingleResult(LockMode.READLOCK);
            for (String object : args)
            {
                // For example, "name=q,zone=2,rank=3" gives three NameValue entries. Only the text
                // between the first and second "=" of a pair becomes its value, and a pair with no
                // "=" throws ArrayIndexOutOfBoundsException.
                String[] pairs = object.split(",");
                NameValue[] values = new NameValue[pairs.length];
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = new NameValue();
                    values[i].name = pairs[i].split("=")[0];
                    values[i].value = pairs[i].split("=")[1];
                }
                // Values are passed as strings. The cast assumes callConstructor returns the new
                // Seat.
                Seat s = (Seat) metadii.callConstructor(Seat.class.getName(), values);
                // The equals check confirms that the constructed object is indexed under its name.
                System.out.print(Seat.show(s) + " " + s.equals(KeysApp.byName(s.name).getSingleResult(LockMode.NOLOCK))
                                 + " ");
            }
            System.out.println("by " + metadii.getClass().getSimpleName() + ", callbacks "
                               + ManagedObject.cardinality(JavaCallback.class));
        });
    }
}
