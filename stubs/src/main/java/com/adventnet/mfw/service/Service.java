/*
 * Stand-in for the framework's Service, the type its service container loads, written from
 * SelectQueryNotificationService. The container itself is not rebuilt.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
