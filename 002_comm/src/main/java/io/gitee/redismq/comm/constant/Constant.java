package io.gitee.redismq.comm.constant;

/**
 * 常量
 **/
public abstract class Constant {
	/**
	 * Version label printed after the banner, as a fixed string; nothing here parses it.
	 */
	public static final String VERSION = "V 1.0.0";

	public static final String DATA = "data";

}
