package ru.gardetra.applet.service;

/**
 * Класс для выполнения событий (добавления загрузки в очередь)
 * 
 * @see java.util.concurrent
 *
 */
public abstract class Action implements Runnable {

	protected String action = "";
	protected String jsHandler = "";
	protected String[] params;
	private long taskId;
	private Service service = null;
	
	/**
	 * Сетит указатель на сервис и id таска
	 * @param service
	 * @param taskId
	 */
	public void setServiceAndTaskID(Service service, long taskId) {
		this.service = service;
		this.taskId = taskId;
	}
	
	/**
	 * Устанавливает состояние в таске выполнения
	 * @param state
	 */
	public void setState(String state) {
		if(service != null)
			service.setActionState(this.taskId, state);
	}
	
	/**
	 * Возвращает состояние таска с id  в данных сервиса
	 * @return
	 */
	public String getState() {
		if(service != null)
			return service.getActionState(this.taskId);
		else
			return "";
	}	
	
	/**
	 * Функция выполнения задач
	 */
	abstract public void execute();

	@Override
	public void run() {
		try {
			execute();
		} catch(Exception e) {
			System.out.println("!!!Exception execute");
		}
	}
	
}
