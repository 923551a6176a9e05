/*
 * Runs the service through create, start, stop and destroy with an empty DataObject, and expects
 * destroy on a service that was never created to throw NullPointerException.
 */
package com.adventnet.ds.notification;

import com.adventnet.persistence.DataAccess;
import org.junit.Test;

public class SelectQueryNotificationServiceTest {

    @Test
    public void runsThroughItsLifeCycle() throws Exception {
        SelectQueryNotificationService service = new SelectQueryNotificationService();
        service.create(DataAccess.constructDataObject());
        service.start();
        service.stop();
        service.destroy();
    }

    @Test(expected = NullPointerException.class)
    public void destroyBeforeCreateThrows() throws Exception {
        new SelectQueryNotificationService().destroy();
    }
}
