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
 * N12: the engine's Metadii (made once per engine when the class loads) builds an object from a
 * type name and name/value strings.
 */
public class MetadiiApp
{
    public static void main(String[] args) throws Exception
    {
        Class.forName("com.lanbeto.platform.Metadii");
        QueryApp.tx(() ->
        {
            KeyQuery<JavaCallback> q = new KeyManager<JavaCallback>().createKeyQuery(JavaCallback.class, "ByEngine");
            KeyFieldValueList v = new KeyFieldValueList();
            v.add("engineId", EngineServices.getEngineInstance());
            q.defineQuery(v);
            JavaCallback metadii = q.getSingleResult(LockMode.READLOCK);
            NameValue[] values = new NameValue[args.length / 2];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = new NameValue();
                values[i].name = args[2 * i];
                values[i].value = args[2 * i + 1];
            }
            Seat s = (Seat) metadii.callConstructor(Seat.class.getName(), values);
            System.out.println(metadii.getClass().getSimpleName() + " made " + Seat.show(s) + " found "
                               + s.equals(KeysApp.byName(s.name).getSingleResult(LockMode.NOLOCK))
                               + " callbacks " + ManagedObject.cardinality(JavaCallback.class));
        });
    }
}
