package com.zalviria.jira.plugin.synapse.model;

import com.atlassian.extras.common.log.Logger.Log;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

/**
 * Base for a unit of work run as a Runnable. It reports its own progress through the
 * OperationListener callback and holds a status and a result.
 */
public abstract class Operation implements OperationListener, Runnable {
	private static Log log = JiraComponentCache.getLogger(Operation.class);
	
	public static final String STATUS_CANCELLED="Cancelled";
	public static final String STATUS_FINISHED="Finished";
	public static final String STATUS_WORK = "Work";
	public static final String STATUS_PENDING = "Pending";
	
	public Operation(String id){
		this.id = id;
	}
	
	/**
	 * The unique id of this operation
	 */
	private String id;
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The name of the operation
	 */
	private String name;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The percent completeness that this operation is
	 */
	private double percent = 0.0;
	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}
	
	/**
	 * When the operation finished; null until then.
	 */
	private java.util.Date dateFinished;
	public java.util.Date getDateFinished() {
		return dateFinished;
	}

	public void setDateFinished(java.util.Date dateFinished) {
		this.dateFinished = dateFinished;
	}

	/**
	 * Performs the work of the operation.
	 */
	public abstract void run();
	
	/**
	 * Records the progress; reaching 100 percent marks the operation as finished.
	 */
	public synchronized void doPercent(double percent){
		log.debug("percent: "+percent);
		this.percent = percent;
		// Only exactly 100.0 sets the status to finished. A value such as 99.99 leaves the status
		// unchanged.
		if(percent == 100.0){
			setStatus(STATUS_FINISHED);
		}
	}
	
	/**
	 * The status of the operation.  Should be one of STATUS_CANCELLED, STATUS_FINISHED, STATUS_WORK, or STATUS_PENDING
	 */
	private String status;
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
	
	/**
	 * Is this operation cancelled
	 */
	public boolean isCancelled(){
		// The status is null until setStatus or doPercent(100.0) assigns it. These checks call
		// equals on it, so a status must be set first.
		return status.equals(STATUS_CANCELLED);
	}
	
	/**
	 * Is this operation finished
	 */
	public boolean isFinished(){
	    return status.equals(STATUS_FINISHED);
	}
	
	/**
	 * Is this operation doing work
	 */
	public boolean isWork(){
	    return status.equals(STATUS_WORK);
	}
	
	/**
	 * Is the operation still pending
	 */
	public boolean isPending(){
	    return status.equals(STATUS_PENDING);
	}

	/**
	 * The generic result object of the operation.
	 */
	private Object result;	
	public Object getResult() {
		return result;
	}
	public synchronized void setResult(Object result) {
		this.result = result;
	}
}
