/*
 * Sends one serializable object to a JMS queue through a Spring JmsTemplate. The template calls
 * the anonymous MessageCreator with its session, which wraps the object in an object message; the
 * parameter is final so the inner class can capture it.
 */
package com.dranedor.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class JmsUtils {

    /**
     * Sends the object through the template as an object message to the queue.
     */
    public void sendObject(JmsTemplate jmsTemplate, Queue queue, final Serializable object) {
        jmsTemplate.send(queue, new MessageCreator() {
            public Message createMessage(Session session) throws JMSException {
                return session.createObjectMessage(object);
            }
        });
    }
}
