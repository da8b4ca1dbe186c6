/*
 * Exposes node events over JMX as a dynamic open MBean with a read-only "topics" string-array
 * attribute and addTopic/removeTopic operations, and broadcasts one notification per received
 * event. The constructor seeds four topics and stores itself in a static field, which
 * EventSubscriber reads through getService to emit notifications. Subscribing is lazy:
 * addNotificationListener and invoke call checkStart, which runs start only while m_utils is null,
 * and start runs an EventUtils transaction that subscribes to every current topic. addTopic and
 * removeTopic reuse the stored EventUtils with a one-element topic array and replace m_topics only
 * after the transaction passes. stop unsubscribes from the current topic list, deletes the
 * subscriber and clears m_utils, so a later checkStart subscribes again.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.event.Event;
import com.lanbeto.platform.event.Result;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.SimpleType;

class EventService extends NotificationBroadcasterSupport implements DynamicMBean
{
    /**
     * Domain and type key for getObjectName, which yields the name with the single key property
     * type=Events.
     */
    private static final String MyDomainName = "com.lanbeto.platform.management";
    private static final String MyType = "Events";
    private static final String MyDescription = "This MBean receives node event notifications.";

    private static final String MyNotificationDescription = "Node Event";
    private static final String MyNotificationClassName = "com.lanbeto.platform.management.EventNotification";

    /**
     * Notification type strings; getMBeanInfo advertises all four and getNotificationType picks
     * one per event severity.
     */
    public static final String FluencyDebugEventType = "com.lanbeto.platform.management.event.debug";
    public static final String FluencyInfoEventType = "com.lanbeto.platform.management.event.info";
    public static final String FluencyWarningEventType = "com.lanbeto.platform.management.event.warning";
    public static final String FluencyErrorEventType = "com.lanbeto.platform.management.event.error";

    /**
     * Initial subscription set, copied into m_topics by the constructor in this order.
     */
    private static final String KTSEventTopicName = "lanbeto.kts";
    private static final String KISEventTopicName = "lanbeto.kis";
    private static final String FluencyTopicName = "com.lanbeto";
    private static final String TibcoTopicName = "com.tibco";

    /**
     * Operation names that invoke matches and that the operation metadata publishes.
     */
    private static final String AddTopicOperation = "addTopic";
    private static final String RemoveTopicOperation = "removeTopic";

    // currently, there should be only one instance of this service.
    private static EventService m_service;

    /**
     * m_utils doubles as the started flag: null before a successful start and again after stop.
     */
    private Logger m_logger;
    private EventUtils m_utils;
    /**
     * Current subscribed topics; addTopic and removeTopic build a new array rather than editing
     * this one, and getAttribute hands out this array itself.
     */
    private String[] m_topics;

    public EventService()
    {
	m_logger = Logger.getLogger("");
	m_topics = new String[4];
	m_topics[0] = KTSEventTopicName;
	m_topics[1] = KISEventTopicName;
	m_topics[2] = FluencyTopicName;
	m_topics[3] = TibcoTopicName;

	// getService returns the most recently constructed instance.
	m_service = this;

	// No subscription is made here; the first listener registration or operation call triggers
	// start through checkStart.
	m_utils = null;
    }

    public ObjectName getObjectName()
    {
	ObjectName name = null;
	try
	{
	    // On MalformedObjectNameException the warning is logged and null is returned.
	    name = new ObjectName(MyDomainName, "type", MyType);
	}
	catch (MalformedObjectNameException ex)
	{
	    m_logger.log(Level.WARNING, "Failed to create ObjectName", ex);
	}

	return name;
    }

    public MBeanInfo getMBeanInfo()
    {
	// No constructors are published, so the constructor list stays null.
	OpenMBeanConstructorInfo[] clist = null;
	MBeanNotificationInfo n;
	MBeanNotificationInfo[] nlist = null;

	OpenMBeanAttributeInfo[] alist = this.getAttributeInfo();
	OpenMBeanOperationInfo[] olist = this.getOperationInfo();

	//
	// define the types of notifications we emit.
	//
	String[] types = new String[4];
	types[0] = FluencyDebugEventType;
	types[1] = FluencyInfoEventType;
	types[2] = FluencyWarningEventType;
	types[3] = FluencyErrorEventType;

	// A single descriptor covers all four severity types.
	n = new MBeanNotificationInfo(types, MyNotificationClassName, MyNotificationDescription);

	// currently, we support only one notification emitted by this MBean
	nlist = new MBeanNotificationInfo[1];
	nlist[0] = n;

	OpenMBeanInfoSupport info = new OpenMBeanInfoSupport(this.getClass().getName(), MyDescription, alist, clist,
		olist, nlist);

	return info;
    }

    private OpenMBeanAttributeInfo[] getAttributeInfo()
    {
	OpenMBeanAttributeInfo[] info = new OpenMBeanAttributeInfo[1];

	OpenMBeanAttributeInfoSupport topicsAttr = null;
	try
	{
	    // One-dimensional String array, readable, not writable, and not an "is" getter.
	    topicsAttr = new OpenMBeanAttributeInfoSupport("topics",
		    "The set of event topics that this MBean is currently subscribed to",
		    new ArrayType(1, SimpleType.STRING), true, false, false);
	}
	catch (OpenDataException ex)
	{
	    m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
	    return null;
	}
	info[0] = topicsAttr;

	return info;
    }

    public Object getAttribute(String attribute)
    {
	// Any other name is logged and answered with null; getAttributes treats that null as failure
	// of the whole request.
	if (!attribute.equals("topics"))
	{
	    m_logger.log(Level.WARNING, "Received a request to access an unknown attribute [" + attribute + "]");
	    return null;
	}

	return m_topics;
    }

    private OpenMBeanOperationInfo[] getOperationInfo()
    {
	// Published order is addTopic first, then removeTopic.
	OpenMBeanOperationInfo add = this.getAddTopicOperationInfo();
	OpenMBeanOperationInfo remove = this.getRemoveTopicOperationInfo();

	OpenMBeanOperationInfo[] result = new OpenMBeanOperationInfo[2];
	result[0] = add;
	result[1] = remove;

	return result;
    }

    // this will show us the operation information for the addTopic operation
    private OpenMBeanOperationInfo getAddTopicOperationInfo()
    {
	OpenMBeanParameterInfo[] param = new OpenMBeanParameterInfo[1];

	OpenMBeanParameterInfoSupport p1 = null;
	try
	{
	    // Both operations take one String parameter named "topic", return void and are marked
	    // ACTION.
	    p1 = new OpenMBeanParameterInfoSupport("topic", "The event topic to subscribe to.", SimpleType.STRING);
	    param[0] = p1;
	}
	catch (IllegalArgumentException ex)
	{
	    m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
	    return null;
	}

	OpenMBeanOperationInfoSupport op = new OpenMBeanOperationInfoSupport(AddTopicOperation,
		"Add an event topic to the set of topics that this MBean subscribes to.", param, SimpleType.VOID,
		MBeanOperationInfo.ACTION);

	return op;
    }

    private OpenMBeanOperationInfo getRemoveTopicOperationInfo()
    {
	OpenMBeanParameterInfo[] param = new OpenMBeanParameterInfo[1];

	OpenMBeanParameterInfoSupport p1 = null;
	try
	{
	    p1 = new OpenMBeanParameterInfoSupport("topic", "The event topic to unsubscribe from.", SimpleType.STRING);
	    param[0] = p1;
	}
	catch (IllegalArgumentException ex)
	{
	    m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
	    return null;
	}

	OpenMBeanOperationInfoSupport op = new OpenMBeanOperationInfoSupport(RemoveTopicOperation,
		"Remove an event topic from the set of topics that this MBean subscribes to.", param,
		SimpleType.VOID, MBeanOperationInfo.ACTION);

	return op;
    }

    @Override
    public void addNotificationListener(NotificationListener listener,
	    NotificationFilter filter, Object handback)
    {
	// make sure that we've been started.
	checkStart();

	// Because checkStart ran first, subscriptions exist before the listener is registered.
	super.addNotificationListener(listener, filter, handback);
    }

    /**
     * Subscribes to every current topic and keeps the utilities for later add, remove and stop
     * calls. m_utils is set only after execute passes, so an exception or a failed result leaves
     * the service unstarted.
     */
    public void start()
    {
	m_logger.fine("EventService.start() called ...");

	// A fresh EventUtils per attempt; it is kept only when every subscription passes.
	EventUtils utils = new EventUtils();
	utils.setAction(EventUtils.Action.Subscribe);
	utils.setTopics(m_topics);
	utils.execute();
	if (utils.result != Result.Pass)
	{
	    m_logger.warning("Failed to subscribe to event topics: " + utils.errorMessage);
	    // Cleanup unsubscribes and deletes the subscriber created by this attempt; m_utils stays
	    // null, so the next checkStart tries start again.
	    utils.setAction(EventUtils.Action.Cleanup);
	    utils.execute();
	    return;
	}
	m_utils = utils;
    }

    public void stop()
    {
	m_logger.fine("EventService.stop() called ...");

	// Calling stop before a successful start, or twice, does nothing.
	if (m_utils == null)
	{
	    return;
	}

	// addTopic and removeTopic leave m_utils holding a one-topic array, so the full current list
	// is restored before unsubscribing from all of it.
	m_utils.setTopics(m_topics);
	// Called directly rather than through execute, and the result is not checked here; cleanup
	// runs regardless.
	m_utils.unsubscribe();
	m_utils.cleanup();
	// Clearing m_utils makes the next checkStart subscribe again.
	m_utils = null;
    }

    public void checkStart()
    {
	if (m_utils != null)
	{
	    return;
	}

	start();
    }

    public static EventService getService()
    {
	return m_service;
    }

    /**
     * Delivers through NotificationBroadcasterSupport.sendNotification to every listener added via
     * addNotificationListener.
     */
    public void emitNotification(Notification notification)
    {
	this.sendNotification(notification);
    }

    public Object invoke(String actionName, Object[] params, String[] signature)
    {
	// make sure that we've been started.
	checkStart();

	// Both operations share the same parameter check; any other name falls through to the
	// unsupported-operation exception.
	if (actionName.equals(AddTopicOperation) || actionName.equals(RemoveTopicOperation))
	{
	    RuntimeMBeanException ex;
	    String topic;
	    // The signature argument is ignored; a single non-null parameter is cast to String, so
	    // invoke("addTopic", {"x"}, ...) calls addTopic("x").
	    if (params.length == 1 && (topic = (String) params[0]) != null)
	    {
		if (actionName.equals(AddTopicOperation))
		{
		    addTopic(topic);
		}
		else
		{
		    assert actionName.equals(RemoveTopicOperation);
		    removeTopic(topic);
		}

		// the operations that we support return void.
		return null;
	    }
	    else
	    {
		// The RuntimeMBeanException wraps no cause and carries only the message.
		ex = new RuntimeMBeanException(null, "Operation [" + actionName
			+ "] requires a single topic parameter.");
		throw ex;
	    }
	}

	// the actionName didn't match an exposed operation
	RuntimeMBeanException ex = new RuntimeMBeanException(null, "Operation [" + actionName
		+ "] is not supported by this MBean.");
	throw ex;
    }

    private void addTopic(String topic)
    {
	// Linear scan over m_topics; a duplicate is rejected before any subscription attempt.
	Boolean found = false;
	for (String t : m_topics)
	{
	    if (t.equals(topic))
	    {
		found = true;
		break;
	    }
	}

	RuntimeMBeanException ex;
	if (found)
	{
	    ex = new RuntimeMBeanException(null, "This MBean is already subscribed to topic [" + topic + "].");
	    throw ex;
	}

	// Reuses the started utilities and their subscriber with only the new topic.
	m_utils.setAction(EventUtils.Action.Subscribe);
	String[] tmpTopics = new String[1];
	tmpTopics[0] = topic;
	m_utils.setTopics(tmpTopics);
	m_utils.execute();

	// On failure m_topics is left unchanged and the error text reaches the JMX caller.
	if (m_utils.result != Result.Pass)
	{
	    ex = new RuntimeMBeanException(null, m_utils.errorMessage);
	    throw ex;
	}

	// Copies the existing topics in order and appends the new one, so the initial four plus "x"
	// become five with "x" last.
	String[] topics = new String[m_topics.length + 1];
	int i = 0;
	for (String t : m_topics)
	{
	    topics[i] = m_topics[i];
	    i++;
	}
	topics[i] = topic;
	m_topics = topics;
    }

    private void removeTopic(String topic)
    {
	// A topic not in the list is rejected before any unsubscribe attempt.
	Boolean found = false;
	for (String t : m_topics)
	{
	    if (t.equals(topic))
	    {
		found = true;
		break;
	    }
	}

	RuntimeMBeanException ex;
	if (!found)
	{
	    ex = new RuntimeMBeanException(null, "This MBean is not subscribed to topic [" + topic + "].");
	    throw ex;
	}

	// The Unsubscribe action removes the subscription but keeps the subscriber; only Cleanup
	// deletes it.
	m_utils.setAction(EventUtils.Action.Unsubscribe);
	String[] tmpTopics = new String[1];
	tmpTopics[0] = topic;
	m_utils.setTopics(tmpTopics);
	m_utils.execute();

	if (m_utils.result != Result.Pass)
	{
	    ex = new RuntimeMBeanException(null, m_utils.errorMessage);
	    throw ex;
	}

	// Because a topic appears at most once, exactly one element is dropped. For example, removing
	// "lanbeto.kis" from the initial four leaves lanbeto.kts, com.lanbeto and com.tibco in their
	// original order.
	String[] topics = new String[m_topics.length - 1];
	// i indexes the source array, x the destination; x skips the removed topic.
	int i = 0;
	int x = 0;
	for (String t : m_topics)
	{
	    if (!t.equals(topic))
	    {
		topics[x++] = m_topics[i];
	    }
	    i++;
	}

	m_topics = topics;
    }

    /**
     * Attributes are read-only; the request is only logged and null is returned.
     */
    public AttributeList setAttributes(AttributeList attributes)
    {
	m_logger.warning("Illegal request to set attributes [" + attributes + "] received.");
	return null;
    }

    public AttributeList getAttributes(String[] attributes)
    {
	// All or nothing: for ["topics", "foo"] the unknown "foo" makes the whole result null.
	AttributeList result = new AttributeList();

	for (String a : attributes)
	{
	    Object value = getAttribute(a);

	    if (value == null)
	    {
		return null;
	    }

	    result.add(new Attribute(a, value));
	}

	return result;
    }

    public void setAttribute(Attribute attribute)
    {
	// Only logs; no attribute changes.
	m_logger.warning("Illegal request to set attribute [" + attribute + "] received.");
    }

    public static String getNotificationType(Event event)
    {
	String result = null;

	// Debug, Info, Warning and Error map to the four advertised types; any other severity yields
	// "Unknown", which getMBeanInfo does not advertise.
	switch (event.severity)
	{
	    case Debug:
		result = FluencyDebugEventType;
		break;

	    case Info:
		result = FluencyInfoEventType;
		break;

	    case Warning:
		result = FluencyWarningEventType;
		break;

	    case Error:
		result = FluencyErrorEventType;
		break;

	    default:
		result = "Unknown";
		break;
	}

	return result;
    }
}
