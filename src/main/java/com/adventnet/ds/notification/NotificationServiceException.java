/*
 * Checked exception for notification code; JoinType wraps an UnsupportedOperationException in it
 * when a table lacks a primary key.
 */
package com.adventnet.ds.notification;

public class NotificationServiceException extends  Exception{
  public NotificationServiceException()
  {
    super();
  }

  public NotificationServiceException(Exception ex)
  {
    super(ex);
  }

  public NotificationServiceException(String message, Exception ex)
  {
    super(message, ex);
  }

  public NotificationServiceException(String message)
  {
    super(message);
  }

}
