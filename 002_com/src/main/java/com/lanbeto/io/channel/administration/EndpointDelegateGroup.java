package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * A collection of endpoints that is managed as a unit
 * 
 * @see com.lanbeto.io.channel.administration.EndpointDelegate
 */
@Managed
@KeyList(keys = 
    @Key(name = "ByName", ordered = false, unique = true, fields = {"name"}))
public class EndpointDelegateGroup {
    
    private static final String _RuntimeType = "channel::administration::EndpointDelegateGroup";
    // Field of the unique ByName key, referenced by the string "name" in the key list; final, so a
    // group keeps its name for its whole life.
    public final String name;

    /**
     * Creates a new instance of <tt>EndpointDelegateGroup</tt> that can be used to
     * group one or many <tt>EndpointDelegate</tt> objects that can be managed
     * and manipulated as a unit with all the endpoint administrative methods.
     */
    public EndpointDelegateGroup(String name) {
        // Stored as given, with no null or empty check. Members are added only later through
        // addEndpoint.
        this.name = name;
    }
    
    /**
     * Add another EndpointDelegate to this group. Pre-existing endpoint configuration is 
     * copied to the added endpoint.
     * @param an_endpoint the EndpointDelegate to add to this group
     * @throws AdministrationPluginException the endpoint delegate group is current running presently
     */
    public final native void addEndpoint(InOutParameter<EndpointDelegate> an_endpoint);
}
