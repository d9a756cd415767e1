/*
 * Any exception from Stack's peek or pop is swallowed, so an empty stack and a stored null element
 * both return null.
 */
package com.welnora.minecloud.util;

import java.util.Stack;

/**
 * peek() 和 pop() 在栈为空时返回 null 而不抛出异常的 Stack。
 */
public class SafeStack<E> extends Stack <E> {
    private static final long serialVersionUID = 1L;

	@Override
	public synchronized E peek() {
		E ret = null;
		try{
			ret = super.peek();
		}catch(Exception e){}
		
		return ret;
	}
	
	@Override
	public synchronized E pop(){
		E ret = null;
		try{
			ret = super.pop();
		}catch(Exception e){}
		
		return ret;
	}
}
