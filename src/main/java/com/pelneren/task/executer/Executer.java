/*
 * Base for a task that runs on its own thread: start() creates a thread at the stored priority,
 * stop() only raises the volatile isStopped flag that subclasses' run() checks, and the listener
 * receives the outcome.
 */
package com.pelneren.task.executer;

public abstract class Executer implements Runnable {
	
	public static final int PRIORITY_MIN = 1;
	public static final int PRIORITY_NORMAL = 5;
	public static final int PRIORITY_MAX = 10;
		
	protected int priority;
	protected Object result;
	protected volatile boolean isStopped;
	private Thread thread;
	protected ExecuterListener executerListener;
	
	/**
	 * Values other than 1, 5 or 10 fall back to PRIORITY_NORMAL, e.g. 7 becomes 5.
	 */
	private void setPriority(int priority){
		this.priority = priority;
		if(this.priority!=PRIORITY_MIN && this.priority != PRIORITY_NORMAL && this.priority != PRIORITY_MAX){
			this.priority = PRIORITY_NORMAL; 
		}
	}
	
	/**
	 * A new Thread is created when none exists or the previous one has finished, so priority is read then.
	 */
	public void start() {
		if(thread ==null || thread.getState() == Thread.State.TERMINATED){
			// Cleared only when a fresh thread is made, so an earlier stop() doesn't end the new
			// run at once.
			isStopped =false;
			thread =new Thread(this);
			thread.setPriority(priority);
		}
		thread.start();
	}
	
	public Executer(){
		setPriority(PRIORITY_MIN);
	}
	
	public Executer(int priority,ExecuterListener executerListener){
		setExecuterListener(executerListener);
		setPriority(priority);
	}
	
	public Executer(ExecuterListener executerListener){
		setExecuterListener(executerListener);
		setPriority(PRIORITY_MIN);
	}
	
	
	public ExecuterListener getExecuterListener() {
		return executerListener;
	}

	public void setExecuterListener(ExecuterListener executerListener) {
		this.executerListener = executerListener;
	}



	public void stop() {
		isStopped =true;
	}



	
}
