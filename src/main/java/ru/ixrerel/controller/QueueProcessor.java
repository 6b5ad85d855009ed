/*
 * Runs submitted requests on a fixed set of worker threads fed by one shared unbounded blocking
 * queue. The constructor starts the workers at once, so a request added at any later time is
 * picked up. Each worker blocks in take until a request arrives, runs it on its own thread, then
 * loops. With several workers, requests are taken in queue order but may run at the same time.
 */
package ru.ixrerel.controller;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.ixrerel.controller.requests.base.Request;

public class QueueProcessor {

    private final BlockingQueue<Request> queue = new LinkedBlockingQueue<Request>();
    private final String tag;
    private int threadCount;

    public QueueProcessor(int threadCount, String tag) {
        this.threadCount = threadCount;
        this.tag = tag;
        startWorkers();
    }

    public void addRequest(Request request) {
        String rName = request.getName();
        // The logged count adds one for the request about to be added; while workers are taking,
        // it is only approximate.
        Log.d(tag, "Adding request to queue: " + rName + ". Requests in queue: " + (queue.size() + 1));
        queue.add(request);
    }

    // Start threadCount workers
    public void startWorkers() {
        // Each call starts another threadCount threads on the same queue, so calling startWorkers
        // again adds workers instead of replacing them.
        for (int i = 0; i < threadCount; i++) {
            Worker w = new Worker();
            Thread thread = new Thread(w, tag + "-" + i);
            thread.start();
        }
    }

    // Takes requests from the queue and runs them one by one
    private class Worker implements Runnable {

        private boolean stopWorking = false;

        public void run() {
            try {
                // Thread.interrupted clears the interrupt flag as it checks it; an interrupt
                // during take ends the loop through the InterruptedException caught below.
                while (!Thread
                        .interrupted()
                        && (!stopWorking)) {
                    process();
                }
            } catch (InterruptedException e) {
                // Worker thread interrupted, stopping worker
            }
        }

        private void process() throws InterruptedException {
            String threadName = Thread.currentThread().getName();
            // take blocks this worker until a request is available.
            Request currentRequest = queue.take();
            String rName = currentRequest.getName();
            Log.d(tag, threadName + ": Processing request: " + rName + ". Requests left in queue: " + queue.size());
            currentRequest.run();
            Log.d(tag, threadName + ": Processed request: " + rName);
        }
    }

}
