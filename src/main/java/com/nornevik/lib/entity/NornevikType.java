package com.nornevik.lib.entity;

/**
 * 服务器应答对象的共同类型, 带应答的 ERRNO
 */
public interface NornevikType {
	int getErrno();

	void setErrno(int errno);
}
