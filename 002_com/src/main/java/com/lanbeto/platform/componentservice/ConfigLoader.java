package com.lanbeto.platform.componentservice;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.security.kssl.Principal;

/**
 * This manager allows the management of configurations for a given target
 * entity. This can be one of a service, interface, endpoint or protocol level.
 * This implementation is complex because the manager must balance
 * configuration in such a way as that any given node obeys the configuration
 * by querying the nameserver (or equivalent directory service).
 */
public final class ConfigLoader
{
    /**
     * Nothing in this class reads this constant. The value joins the package's last segment and
     * the class name with '::', the same pattern every managed class here uses, so keep it matched
     * if the class is renamed or moved.
     */
    private static final String _RuntimeType = "componentservice::ConfigLoader";
    
    /**
     * Every member is static, so this private constructor keeps instances from being created
     * outside the class. The rules for calling it hold per node. Call authenticate() once, before
     * anything else. Its result, which may be null, later goes to deauthenticate(), which accepts
     * null. loadAndActivate reports through the returned Status and through four out parameters.
     * Read outDetail only when the result is Fail, and outMessage only when it is Pass. A null
     * location in loadAndActivate or deactivateAndRemove is not an error; the name service then
     * picks the location. deactivateAndRemove leaves a configuration in place while another
     * location still uses it, so Pass does not mean the configuration is gone everywhere. The two
     * whiteBox methods are a hide and restore pair for tests, so every hide needs a matching
     * restore.
     */
    private ConfigLoader()
    {}
    
    /**
     * Issues an authentication request to the security service provider. 
     * This must be invoked once and only once on a given node.
     * If the security service is not yet available, this method will block 
     * until the required information is retrieved.
     * The manager will deactivate itself when any error occurs.
     * An exception if thrown if the authenticate fails definitively.
     * All methods on this class will then fail.
     * The return value of this method should be passed into the deauthenticate
     * method to remove any logged in entities at the security level.
     * @return null if no security entities are registered or active
     */
    public final static native Principal authenticate();

    /**
     * Deauthenticate from the security service provider. 
     * This method allows the service to remove knowledge of any active
     * security service entitites.
     * @param principal the principal identity returned form authenticate()
     *        or null if none.
     */
    public final static native void deauthenticate(Principal principal);
    
    /**
     * Loads and activates configuration information as defined in external
     * configuration files.<br>
     * If the value of location is null, then the service will use the 
     * name service to decide the best effort location of the configuration
     * for the external target.<br>
     * If the module cannot locate a configuration, then it does not apply
     * a configuration.
     * The manager then installs the configuration locally and then it activates.
     * The return value describes whether the configuration request was 
     * successful or not with respect to a collection of procedural
     * rules including version matching. If the return value is 
     * Fail, then the outDetail string provides a description of the
     * failure not related to the overall processing of the request.
     *
     * @param configName name of the logical configuration to apply
     * @param location name of the location (host or app target) or null if none
     * @param outStatus the status of this load request
     * @param outDetail on failure, the cause of the failure, for example:
     *          <ul><li>file system access failure
     *              <li>path generation failure
     *              <li>XML parsing failure
     *          </ul>
     * @param outPath the path on the local node where configuration was installed
     * @param outMessage on success detail regarding what was done for config requests
     * @return The status of the configuration request.
     */
    public final static native Status loadAndActivate(String configName, 
                                                      String location,
                                                      OutParameter<String> outStatus, 
                                                      OutParameter<String> outDetail,
                                                      OutParameter<String> outPath,
                                                      OutParameter<String> outMessage);

    /**
     * Issues a command to deactivate and remove a given configuration.<br>
     * If the value of location is null, then the service will use the 
     * name service to decide the best effort location of the configuration
     * for the external target.<br>
     * This will not deactivate the configuration if it is being used by
     * any other locations.<br>
     * If the module cannot locate a configuration, then it does not remove 
     * one from the cache.
     * The manager does not allow multiple configurations of the same name
     * on a given location.
     * The return value describes whether the configuration request was 
     * successful or not with respect to a collection of procedural
     * rules including version matching.
     * @param configName name of the logical configuration to apply
     * @param location name of the location (host or app target) or null if none
     * @param group name of the configuration group 
     * @param key name of the configuration key  
     * @param outMessage on success detail regarding what was done for 
     *        config requests
     * @return The overall status of the configuration attempt
     */
    public final static native Status deactivateAndRemove(String configName,
                                                          String location,
                                                          String group,
                                                          String key,
                                                          OutParameter<String> outMessage);

    /**
     * Trace formatted debug information.
     * @param message the message to format and trace
     */
    public final static native void traceDebug(String message);

    /**
     * Trace formatted info information.
     * @param message the message to format and trace
     */
    public final static native void traceInfo(String message);

    /**
     * Trace formatted warning information.
     * @param message the message to format and trace
     */
    public final static native void traceWarning(String message);

    /**
     * Trace fatal information.
     * @param message the message to format and trace
     */
    public final static native void traceFatal(String message);

    /**
     * Hides the location of the configuration target. This method is for
     * testing only.
     */
    public final static native void whiteBoxHideConfigurationTarget();

    /**
     * Restores the location of the configuration target. This is the 
     * reverse operation to the whiteBoxHideConfigurationTarget operation.
     */
    public final static native void whiteBoxRestoreConfigurationTarget();
}
