/*
 * Checks that setCheckOutType rejects 55 with IllegalArgumentException and keeps the CHECKOUT_DATA
 * type that was set before the failed call.
 */
package com.adventnet.ds.notification;

import org.junit.Test;

import static org.junit.Assert.*;

public class UpdateConfigurationTest {

    @Test
    public void anInvalidCheckOutTypeThrowsAndKeepsThePreviousOne() {
        UpdateConfiguration configuration = new UpdateConfiguration();
        configuration.setCheckOutType(UpdateConfiguration.CHECKOUT_DATA);
        try {
            configuration.setCheckOutType(55);
            // fail throws AssertionError, which the IllegalArgumentException catch below does not
            // catch, so the test fails if 55 is accepted.
            fail("55 accepted");
        }
        catch (IllegalArgumentException expected) {
        }
        assertEquals(UpdateConfiguration.CHECKOUT_DATA, configuration.getCheckOutType());
    }
}
