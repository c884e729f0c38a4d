/*
 * Runtime error whose message is the cause's message plus the source, split at pos by a " <- "
 * marker.
 */
package com.af.path;

/**
 * 表达式执行错误，错误信息中用<-标出出错位置
 */
public class ExpressionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ExpressionException(String source, int pos, Exception cause) {
		super(cause.getMessage() + ", " + source.substring(0, pos) + " <- "
				+ source.substring(pos), cause);
	}
}
