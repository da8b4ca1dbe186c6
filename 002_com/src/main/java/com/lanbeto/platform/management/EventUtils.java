/*
 * A Transaction that EventService configures with an action and a topic array and then runs with
 * execute, after which it reads result and errorMessage. run dispatches Subscribe to subscribe,
 * Unsubscribe to unsubscribe, and Cleanup to unsubscribe followed by cleanup. One EventSubscriber
 * is created on the first subscribe, reused for every later topic, and deleted by cleanup.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Result;
import com.lanbeto.platform.event.Service;
import com.lanbeto.platform.event.Subscriber;

import java.util.logging.Logger;

class EventUtils extends Transaction
{
    /**
     * Outcome fields read by EventService after execute; run resets both at the start of each run.
     */
    com.lanbeto.platform.event.Result result;
    String errorMessage;

    public enum Action
    {
	Subscribe, Unsubscribe, Cleanup
    };

    private Action m_action;
    private EventSubscriber m_subscriber;
    private Logger m_logger;
    private String[] m_topics;

    public EventUtils()
    {
	// Subscribe is the default action until setAction changes it.
	m_action = Action.Subscribe;
	m_logger = Logger.getLogger("");
	m_topics = null;
    }

    public void setAction(Action action)
    {
	m_action = action;
    }

    public void setTopics(String[] topics)
    {
	m_topics = topics;
    }

    @Override
    protected void run()
    {
	errorMessage = null;

	result = com.lanbeto.platform.event.Result.Pass;

	if (m_action == Action.Subscribe)
	{
	    subscribe();
	}
	else
	{
	    assert m_action == Action.Unsubscribe || m_action == Action.Cleanup;

	    unsubscribe();

	    if (m_action == Action.Cleanup)
	    {
		cleanup();
	    }
	}
    }

    void subscribe()
    {
	// Reusing one subscriber lets unsubscribe pass the same object that was subscribed.
	EventSubscriber sub = m_subscriber;
	if (sub == null)
	{
	    m_logger.fine("Creating event subscriber ...");
	    sub = new EventSubscriber();
	    m_subscriber = sub;
	}

	Service srv = new Service();
	for (String topic : m_topics)
	{
	    m_logger.fine("Subscribing to [" + topic + "] topic ...");
	    // Stops at the first failing topic, so topics earlier in the array stay subscribed.
	    result = srv.subscribe(topic, sub);
	    if (result != com.lanbeto.platform.event.Result.Pass)
	    {
		errorMessage = "Failed to subscribe to topic [" + topic + "].";
		m_logger.warning(errorMessage);
		return;
	    }
	}
    }

    // unsubscribe from all the topics.
    void unsubscribe()
    {
	// With no subscriber nothing was subscribed, so result stays as it was.
	if (m_subscriber == null)
	{
	    m_logger.fine("No subscriptions to cleanup.");
	    return;
	}

	Service srv = new Service();
	Subscriber sub = m_subscriber;
	for (String topic : m_topics)
	{
	    m_logger.fine("Unsubscribing from [" + topic + "] topic ...");
	    result = srv.unsubscribe(topic, sub);
	    if (result != com.lanbeto.platform.event.Result.Pass)
	    {
		errorMessage = "Failed to unsubscribe from topic [" + topic + "].";
		m_logger.warning(errorMessage);
		return;
	    }
	}
    }

    // cleanup any outstanding resources.
    void cleanup()
    {
	if (m_subscriber == null)
	{
	    m_logger.fine("No subscriber to cleanup.");
	}

	m_logger.fine("Deleting event subscriber ...");
	// Clearing the subscriber and topics makes the next subscribe create a new subscriber and
	// requires setTopics before reuse.
	ManagedObject.delete(m_subscriber);
	m_subscriber = null;
	m_topics = null;
    }
}
