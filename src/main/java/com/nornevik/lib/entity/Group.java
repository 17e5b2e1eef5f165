/*
 * ArrayList of parsed rows that also carries the response errno, which stays 0 until setErrno is
 * called.
 */
package com.nornevik.lib.entity;

import java.util.ArrayList;

/**
 * 一组同类应答对象 (如 fList 的各行)
 */
public class Group<T> extends ArrayList<T> implements NornevikType {
	private static final long serialVersionUID = 1L;

	private int errno;

	@Override
	public int getErrno() {
		return errno;
	}

	@Override
	public void setErrno(int errno) {
		this.errno = errno;
	}
}
