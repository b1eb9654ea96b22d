/*
 * Holds running totals of estimated and used effort, measured in seconds going by the hour
 * conversion, together with a date. Remaining effort is derived on demand as estimate minus used
 * effort and is not stored.
 */
package com.zalviria.model;

import java.util.Date;

public class WorklogHist {
	private double SECONDS_PER_HOUR = 3600;
	private long estimate = 0;
	private long usedeffort = 0;
	private Date date;
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public long getEstimate() {
		return estimate;
	}
	public void setEstimate(long estimate) {
		this.estimate = estimate;
	}
	public long getUsedeffort() {
		return usedeffort;
	}
	public void setUsedeffort(long usedeffort) {
		this.usedeffort = usedeffort;
	}

	/**
	 * A null amount is ignored and leaves the total unchanged, as in addUsedeffort.
	 */
	public void addEstimate(Long estimate) {
		if(estimate == null)
			return;
		this.estimate += estimate;
	}

	public void addUsedeffort(Long usedeffort) {
		if(usedeffort == null)
			return;
		this.usedeffort += usedeffort;
	}

	public long getRemaingEffort(){
		return this.estimate - this.usedeffort;
	}
	
	/**
	 * Converts seconds to hours as a double; estimate 7200 and used 1800 give 5400 / 3600 = 1.5,
	 * and the result turns negative once used effort exceeds the estimate.
	 */
	public Double getRemaingEffortInhour(){
		return this.getRemaingEffort()/SECONDS_PER_HOUR;
	}
	
}
