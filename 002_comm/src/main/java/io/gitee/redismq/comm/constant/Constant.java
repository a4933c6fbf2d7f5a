package io.gitee.redismq.comm.constant;

/**
 * 常量
 **/
public abstract class Constant {
	/**
	 * Version label as a fixed string; changing it changes only this constant, nothing here parses
	 * it.
	 */
	public static final String VERSION = "V 1.0.0";

	public static final String DATA = "data";

}
