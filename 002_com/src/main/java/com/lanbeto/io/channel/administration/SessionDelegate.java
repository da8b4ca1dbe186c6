package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.PluginResult;

/**
 * A delegate that allows the administrator of a Switch to remotely manage
 * Session objects.
 * <p /> Required host method for <code>Endpoint</code>.
 * <p /> Your <code>Session</code> objects only need to create an instance of 
 * this class and register it as de delegate of your session object, and then
 * they will be administratable from the Switch Administrator.
 * <p /> To fully integrate into the utilities framework both to use the 
 * framework to access the service and to be portable to other Switch 
 * applications, it is recommended that all classes which implement a service 
 * subclass this class. If the administration plugin of your Switch application 
 * is already loaded the creation of this class will automatically publish the 
 * delegate to the administrator. Otherwise you can create an instance of an 
 * administration plugin class to publish your delegate.
 * 
 * @see com.lanbeto.io.channel.Session 
 * @see EndpointDelegate
 */
@Managed
@KeyList( keys = { 
    @Key( name = "ByName", ordered = false, unique = true, fields = { "sessionName" }),
    @Key( name = "ByEndpoint", ordered = false, unique = false, fields = { "endpointName" } )
}  )
public abstract class SessionDelegate {
    
    // Private static constant, so it takes no part in either key.
    private static final String _RuntimeType = "channel::administration::SessionDelegate";
    // Field of the unique ByName key. Here the key field is sessionName, not name, so the key
    // list's field string must follow any rename of this field.
    public final String sessionName;
    // Field of the non-unique ByEndpoint key: many sessions may share one endpoint name and be
    // looked up together by it. The value is a plain string; nothing here checks that an
    // EndpointDelegate with that name exists.
    public final String endpointName;
    
    /**
     * Creates a new instance of <tt>SessionDelegate</tt> that can be used to
     * manipulate <tt>Session</tt> objects within this switch through the 
     * following administrative methods: <tt>display, start and stop</tt>.
     */
    public SessionDelegate(String sessionName, String endpointName) {
        // Values are stored as given, null included, and fix both key values for the life of this
        // delegate.
        this.sessionName = sessionName;
        this.endpointName = endpointName;
    }
    
    /**
     * Returns the session start administration result calling <code>tryStart</code> 
     * you cannot restart a Session using this method
     * @return PluginResult
     * @param message returns error message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public abstract PluginResult start(OutParameter<String> message);

    /**
     * Returns the session stop administration result calling <code>tryStop</code> 
     * @return PluginResult
     * @param message returns error message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null 
     */
    public abstract PluginResult stop(OutParameter<String> message);

    /**
     * Returns the statistic data for this session
     * @return the attributes specific to this collection of Sessions
     */
    public
    abstract String[] display();
    
    /**
     * Clears the statistic data for this Session
     * @param message returns an error message in case the clear operation failed
     * @return Success - the statistics data was successfully cleared
     *         SessionStillPending - the Session was still in a pending state
     */
    public 
    abstract PluginResult clearStatistics(OutParameter<String> message);
}
