/*
 * Receives platform events and republishes each as a JMX notification through the EventService
 * returned by getService. onEvent formats the event with Service.eventString, builds a
 * Notification typed by severity and always reports Pass.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.event.Event;
import com.lanbeto.platform.event.Result;
import com.lanbeto.platform.event.Service;
import com.lanbeto.platform.event.Subscriber;

import javax.management.Notification;

class EventSubscriber extends Subscriber
{
    public EventSubscriber()
    {
    }
    
    @Override
    public Result onEvent(Event event)
    {
	EventService service = EventService.getService();
	
	// convert the event structure to a readable string
	Service srv = new Service();
	OutParameter<String> holder = new OutParameter<String>();
	srv.eventString(event, holder);
	String msg = holder.getValue();
	
	// The event timestamp is scaled by 1000 for Notification's millisecond field, so 12 becomes
	// 12000; the event sequence number is reused.
	Notification n = new Notification(EventService.getNotificationType(event), service.getObjectName(), event.sequenceNumber, event.timestamp * 1000L, msg);
	// Topic, originator, transaction id and aggregation count travel as one string in the user
	// data.
	n.setUserData("topic [" + event.topicName + "] originator [" + event.originator + "] transaction id [" + event.tranId + "] aggregation count [" + event.aggregationCount + "]");

	service.emitNotification(n);

	return Result.Pass;
    }
}
