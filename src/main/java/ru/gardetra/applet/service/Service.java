package ru.gardetra.applet.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Класс для создания служб (потоков) ThreadPoolExecutor,
 * обрабатывающих очередь задач BlockingQueue
 * 
 * @see java.util.concurrent
 *
 */

public class Service {

	private BlockingQueue taskQueue = new LinkedBlockingQueue();
	private ThreadPoolExecutor threadPoolExecutor = null;
	private static final int keepAlive = 20; //sec
	private Map<Long, ServiceTask> taskMap = Collections.synchronizedMap(new HashMap<Long, ServiceTask>());

	/*
	 * Класс для выполнения задач над данными служб (потоков) с возможностью обработки (редактирования) и отмены в процессе выполнения
	 *
	 */
	
	public class ServiceTask extends FutureTask {

		private final long id;
		private Map<Long, ServiceTask> taskMap;
		private String state = "";
		
		public ServiceTask(Runnable runnable, Map<Long, ServiceTask> map) {
	       super(runnable, null);
	       this.id = System.nanoTime();
	       this.taskMap = map;
	    }
		
		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public long getID() {
			return this.id;
		}

	    @Override
	    public void run() {
	    	synchronized(taskMap) {
	    		if(!isDone() && !taskMap.containsKey(this.getID()))
	    			taskMap.put(this.getID(), this);
	    	}
	        super.run();
	    }

	    @Override
	    protected void done() {
		    	synchronized(taskMap) {
		    		if(taskMap.containsKey(this.getID())) {
		    			taskMap.remove(this.getID());
		    		}
		    	}	    	
	       super.done();
	    }
	}

	/**
	 * Конструктор по умолчанию, создающий FutureTask с одним потоком
	 */
	public Service() {
		this(1);
	}
	
	/**
	 * Конструктор создания потоков в количестве desired с паузой при простое
	 * @param desired
	 */
	public Service(int desired) {
		int nThreads = (desired > 1) ? desired:1;
		System.out.println("Service initialize with "+nThreads+" thread, keepAlive - "
				+keepAlive);
		threadPoolExecutor = new ThreadPoolExecutor(nThreads,
				nThreads,
				keepAlive,TimeUnit.SECONDS,taskQueue);
	}
	
	/**
	 * Функция задания Action и генерации для него taskID
	 */
	public long setAction(Action action) {
		try {
			ServiceTask future = new ServiceTask(action, this.taskMap);
			action.setServiceAndTaskID(this, future.getID());
			taskMap.put(future.getID(), future);
			threadPoolExecutor.execute(future);
			return future.getID();
		} catch(Exception e) {
			System.out.println("Exception to add new action");
			return -1;
		}
	}
	/**
	 * Функция отмены Action с передачей флага прерывания выполнения потока
	 * 
	 */
	public boolean cancelAction(long id, boolean flag) {
		ServiceTask task = taskMap.get(id);
		if(task == null)
			return true;
		try {
			task.cancel(flag);
		}
		catch(Exception e) {
			System.out.println("Exception to cancel action");
		}
		return task.isCancelled();
	}
	
	/**
	 * Функция отмены всех задач из списка (службы загрузки не останавливаются)
	 * с передачей флага прерывания выполнения потока
	 * 
	 */
	public void cancelAllAction(boolean flag) {
		try {
			taskQueue.clear();
			Set set = this.taskMap.keySet();
			synchronized(taskMap){
				// копия ключей: отмена задачи удаляет её из taskMap
				Iterator iterator = new ArrayList(set).iterator();
				while(iterator.hasNext()){
					ServiceTask future = this.taskMap.get(iterator.next());
					if(future != null)
						future.cancel(flag);
				}
			}
		} 
		catch(Exception e) {
			System.out.println("Exception to cancel all action");
		}
	}
	
	/**
	 * Функция получения состояния выполнения потока для Action с id
	 * 
	 * @param id
	 * @return
	 */
	public String getActionState(long id) {
		ServiceTask task = this.taskMap.get(id);
		return (task != null) ? task.getState():"";
	}
	
	/**
	 * Функция установки состояния выполнения потока для Action с id
	 * 
	 * @param id
	 * @param state
	 */
	public void setActionState(long id, String state) {
		synchronized(taskMap) {
			if(taskMap.get(id) != null) {
				taskMap.get(id).setState(state);
			}
		}
	}

	
	
}
