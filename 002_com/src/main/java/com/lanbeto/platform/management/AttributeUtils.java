/*
 * A transaction that, once executed, leaves in resultData either the engine's node name or the
 * plugin service's target list, chosen by the AttributeName given to the constructor. Callers must
 * run execute() before reading resultData, which is typed Object and holds whichever value was
 * fetched.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.swbuiltin.EngineServices;

/**
 * Utility methods for getting default attribute values.
 */
class AttributeUtils extends Transaction {
    

    public enum AttributeName {
        Targets, // get the current plugin targets
        NodeName // get the current node name
    };
    
    AttributeUtils(AttributeName name)
    {
        m_name = name;
    }
    
    @Override
    protected void run()  {
        
        if (m_name == AttributeName.NodeName)
        {
            resultData = EngineServices.getNodeName();
        }
        else
        {
            assert(m_name == AttributeName.Targets);
            getTargetList();
        }
    }
    
    private void getTargetList()
    {
        com.lanbeto.platform.switchadmin.PluginService ps = new com.lanbeto.platform.switchadmin.PluginService();
        OutParameter<String[]> result = new OutParameter<String[]>();

               
        // The target list comes back through the OutParameter instead of a return value, so it is
        // read out and stored afterwards.
        ps.getTargetList(result);
       
        
        resultData = result.getValue();
    }
    
    Object resultData;
    private AttributeName m_name;

}
