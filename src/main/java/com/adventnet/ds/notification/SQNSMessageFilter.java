/*
 * Accepts an SQNSMessage only when its listener id equals the id set on the filter.
 */
package com.adventnet.ds.notification;

import com.adventnet.mfw.message.MessageFilter;

/**
 * This class filters messages intended for a particular <i>MessageListenerId</i>
 * @see MessageFilter
 */
public class SQNSMessageFilter implements MessageFilter{
	/**
	 * Stays null until set, and while null only messages whose listener id is also null match.
	 */
	private String messageListenerID = null;
	
	public void setMessageListenerID(String messageListenerId){
		this.messageListenerID = messageListenerId;
	}
	public boolean matches(Object msg){
		// Any message that is not an SQNSMessage fails here with ClassCastException.
		SQNSMessage sqnsMsg = (SQNSMessage) msg;
		String msgLisId = sqnsMsg.getMessageListenerId();
		if (msgLisId == null ? messageListenerID == null : msgLisId.equals(messageListenerID))
			return true;
		else return false;
	}
}
