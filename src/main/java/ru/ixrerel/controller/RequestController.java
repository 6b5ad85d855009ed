/*
 * Process-wide singleton, built in a static initializer, that hands every request to one
 * QueueProcessor with five workers, so up to five requests run at once.
 */
package ru.ixrerel.controller;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.controller.requests.base.Request;

public class RequestController {

    protected QueueProcessor requestProcessor;
    public static RequestController INSTANCE;

    static {
        INSTANCE = new RequestController();
    }

    private RequestController() {
        requestProcessor = new QueueProcessor(5, IxrerelApplication.composeTag("RequestProcessor"));
    }

    public void addRequest(Request request) {
        requestProcessor.addRequest(request);
    }

}
