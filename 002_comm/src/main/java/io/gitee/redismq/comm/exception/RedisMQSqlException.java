/*
 * Unchecked exception whose message lives in its own field, so it can be replaced after
 * construction with setMessage.
 */
package io.gitee.redismq.comm.exception;

/**
 * Sql异常
 **/

public class RedisMQSqlException extends RuntimeException{
	private String message;
	/**
	 * The constructor never passes the message to RuntimeException, so this override is what makes
	 * getMessage return it.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}

	public RedisMQSqlException(String message){
		this.message = message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
