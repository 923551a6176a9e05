/*
 * Stand-in for the framework's Messenger, written from its callers in
 * com.adventnet.ds.notification: in-process topics only. Nothing unsubscribes.
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messenger {

    private static final Map<String, List<Subscription>> topics = new ConcurrentHashMap<String, List<Subscription>>();

    private static class Subscription {
        MessageListener listener;
        boolean sync;
        MessageFilter filter;
    }

    public static void subscribe(String topic, MessageListener listener, boolean sync, MessageFilter filter) {
        Subscription subscription = new Subscription();
        subscription.listener = listener;
        subscription.sync = sync;
        subscription.filter = filter;
        topics.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<Subscription>()).add(subscription);
    }

    /**
     * Hands the message to every listener of the topic whose filter is null or matches it: in the
     * publishing thread for a sync subscription, in a thread of its own otherwise.
     */
    public static void publish(String topic, Object message) {
        List<Subscription> subscriptions = topics.get(topic);
        if (subscriptions == null) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            if (subscription.filter != null && !subscription.filter.matches(message)) {
                continue;
            }
            if (subscription.sync) {
                subscription.listener.onMessage(message);
            }
            else {
                new Thread(() -> subscription.listener.onMessage(message)).start();
            }
        }
    }
}
