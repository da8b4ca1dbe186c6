package com.lanbeto.platform;

import com.lanbeto.platform.swbuiltin.EngineServices;
import com.lanbeto.platform.swmetadii.JavaCallback;
import com.lanbeto.platform.swmetadii.NameValue;

/**
 * The Metadii class provides an implementation of the JavaMetadii class.
 * A Metadii extends JavaCallback and constructs managed objects by type name and key values.
 */
public class Metadii extends JavaCallback
{
    /**
     * Creates a new instance of JavaMetadii.
     * @param engineId The index of the DomainBootstrapSet this Metadii should belong too
     * @see JavaCallback
     */
    public Metadii(int engineId)
    {
        super(engineId);
    }

    /* (non-Javadoc)
     * @see com.lanbeto.platform.swmetadii.JavaCallback#callConstructor(java.lang.String, com.lanbeto.platform.swmetadii.NameValue[])
     */
    public Object callConstructor(String typeName, NameValue[] keyList)
    {
        KeyConstructor kc = new KeyConstructor();
        for (int i = 0; i < keyList.length; i++)
        {
            // Key names and values are added in keyList order. KeyConstructor then builds the
            // typeName instance from them.
            kc.addKeyValue(keyList[i].name, keyList[i].value);
        }
        return kc.invokeConstructor(typeName);
    }

    // Ensure that a Metadii exists for this engine

    static
    {
        // This runs when the class loads, in its own transaction, so the first use of Metadii in
        // an engine ensures a per-engine instance.
        Transaction t = new Transaction()
        {
            public void run()
            {
                KeyManager<Metadii> km = new KeyManager<Metadii>();
                KeyQuery<Metadii> kq = km.createKeyQuery(Metadii.class, "ByEngine");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("engineId", EngineServices.getEngineInstance());
                kq.defineQuery(fvl);
                // The instance is fetched or created through the ByEngine key under a write lock.
                // Its absence only fails under assertions.
                final Metadii m = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
                assert m != null;
            }
        };
        t.execute();
    }
}
