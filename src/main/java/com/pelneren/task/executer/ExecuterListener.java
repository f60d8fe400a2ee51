package com.pelneren.task.executer;

/**
 * Told by an Executer how its run ended: the result, or a failure code (2 HTTP 404, 3 no
 * connection or other non-2xx, 5 exception, 9 HTTP 401).
 */
public interface ExecuterListener {
	void onExecuterFinish(Object result);

	void onExecuterFail(int error);
}
