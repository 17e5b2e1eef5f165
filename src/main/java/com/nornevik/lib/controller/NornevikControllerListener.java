package com.nornevik.lib.controller;

/**
 * Work that NornevikController can stop when its command is removed.
 */
public interface NornevikControllerListener {
	void cancel(boolean cancel);
}
