package com.adventnet.ds.notification;

/**
 * Wrapper for a message, its original message and the id of the
 * message listener it is meant for.
 */
public class SQNSMessage {

	private Object message ;
	private Object originalMessage;
	/**
	 * May be null; SQNSMessageFilter lets a null id match only a filter whose id is also null.
	 */
	private String messageListenerId;

/**
 * Constructor of <code>SQNSMessage</code>.
 *
 * @param  msg the message
 * @param  origMsg the original message
 * @param  msgLisId the message listener id the message is meant for
 */
	public SQNSMessage(Object msg, Object origMsg, String msgLisId){
		this.message = msg;
		this.messageListenerId = msgLisId;
		this.originalMessage = origMsg;
	}

	public void setObject(Object msg)
	{
		this.message = msg;
	}
	public Object getObject(){
		return message;
	}


	public void setOriginalObject(Object origMsg)
	{
		this.originalMessage = origMsg;
	}
	public Object getOriginalObject(){
		return originalMessage;
	}

	public void setMessageListenerId(String msgListenerId){
		this.messageListenerId = msgListenerId;	
	}

	public String getMessageListenerId(){
		return messageListenerId;
	}
	
	/**
	 * Only prints a marker; has no effect on any message.
	 */
	public static void main(String [] args){
		System.out.println("::");
	}
}
