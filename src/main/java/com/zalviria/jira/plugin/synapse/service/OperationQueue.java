/*
 * Keeps operations in three lists, pending, working and finished, behind one shared instance whose
 * constructor starts an OperationWorker bound to it. enqueueOperation appends to the pending tail
 * and takeNextOperation removes from its head, so operations leave in first-in, first-out order.
 * Lookups search pending, then working, then finished. Cancelling only changes an operation's
 * status, while removeOperation takes it out of the list its status check selects.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.extras.common.log.Logger.Log;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OperationQueue {
    private static OperationQueue INSTANCE;

    private final OperationWorker worker;

    final LinkedList pendingOperations = new LinkedList();
    List workingOperations = new ArrayList();
    List finishedOperations = new ArrayList();

    static final Log LOG = JiraComponentCache.getLogger(OperationQueue.class);

    private OperationQueue() {
        worker = new OperationWorker(this);
        worker.start();
    }

    public static OperationQueue getInstance() {
        // The first call builds the queue and starts its worker; later calls return that same
        // instance.
        if (INSTANCE == null) {
            INSTANCE = new OperationQueue();
        }

        return INSTANCE;
    }

    public final synchronized void clearFinishedOperations() {
        finishedOperations.clear();
    }

    /**
     * Returns a new list in pending, working, finished order, so changing it leaves the queue's
     * own lists as they are.
     */
    public final List getAllOperations() {
        List operations = new ArrayList();
        operations.addAll(pendingOperations);
        operations.addAll(workingOperations);
        operations.addAll(finishedOperations);

        return operations;
    }

    private synchronized void addWorkingOperation(Operation operation) {
        workingOperations.add(operation);
    }

    public final Operation getOperationById(String id) {
        for (Object pendingOperation : pendingOperations) {
            Operation operation = (Operation) pendingOperation;

            if (operation.getId().equals(id)) {
                return operation;
            }
        }

        // The working and finished lists are scanned from the end, so with repeated ids the most
        // recently added match wins.
        if (!workingOperations.isEmpty()) {
            for (int i = workingOperations.size(); i > 0; i--) {
                Operation operation = (Operation) workingOperations.get(i -
                            1);

                if (operation.getId().equals(id)) {
                    return operation;
                }
            }
        }

        if (!finishedOperations.isEmpty()) {
            for (int i = finishedOperations.size(); i > 0; i--) {
                Operation operation = (Operation) finishedOperations.get(i -
                            1);

                if (operation.getId().equals(id)) {
                    return operation;
                }
            }
        }

        return null;
    }

    /**
     * Counts only pending entries that still report isPending and working entries that report
     * isWork; finished operations are not searched.
     */
    public final Operation getActiveOperationById(String id) {
        for (Object pendingOperation : pendingOperations) {
            Operation operation = (Operation) pendingOperation;

            if (operation.getId().equals(id) && operation.isPending()) {
                return operation;
            }
        }

        if (workingOperations.size() != 0) {
            for (int i = workingOperations.size(); i > 0; i--) {
                Operation operation = (Operation) workingOperations.get(i -
                            1);

                if (operation.getId().equals(id) && operation.isWork()) {
                    return operation;
                }
            }
        }

        return null;
    }

    public final Operation getFinishedOperationById(String id) {
        for (Object finishedOperation : finishedOperations) {
            Operation operation = (Operation) finishedOperation;

            if (operation.getId().equals(id) && operation.isFinished()) {
                return operation;
            }
        }

        return null;
    }

    public final synchronized void enqueueOperation(Operation operation) {
        operation.setStatus("Pending");
        pendingOperations.addLast(operation);
    }

    public final synchronized void cancelOperation(String id) {
        Operation operation = getActiveOperationById(id);

        if ((operation != null) &&
                (operation.isPending() || operation.isWork())) {
            // The operation stays in its list; only its status changes.
            operation.setStatus("Cancelled");
        }
    }

    /**
     * Removes the operation from every list whose status check it passes. An operation passing
     * none of isPending, isWork or isFinished stays where it is.
     */
    public final synchronized void removeOperation(String id) {
        Operation operation = getOperationById(id);

        if (null != operation) {
            if (operation.isPending()) {
                pendingOperations.remove(operation);
            }

            if (operation.isWork()) {
                workingOperations.remove(operation);
            }

            if (operation.isFinished()) {
                finishedOperations.remove(operation);
            }
        }
    }

    private boolean isPendingQueueEmpty() {
        return pendingOperations.isEmpty();
    }

    /**
     * removeFirst throws NoSuchElementException on an empty list, so a pending operation must
     * exist before this is called.
     */
    final synchronized Operation takeNextOperation() {
        return (Operation) pendingOperations.removeFirst();
    }
}
