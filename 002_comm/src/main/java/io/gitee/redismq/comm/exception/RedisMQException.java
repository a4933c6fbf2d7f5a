/*
 * Unchecked exception that carries only a message, for library errors.
 */
package io.gitee.redismq.comm.exception;

/**
 * RedisMQ异常
 **/

public class RedisMQException extends RuntimeException{
	public RedisMQException(String message){
		super(message);
	}
}
