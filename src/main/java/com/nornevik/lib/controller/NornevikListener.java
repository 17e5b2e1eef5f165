package com.nornevik.lib.controller;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;

import java.io.File;

/**
 * Every callback here has an empty body. Subclasses override only the events they care about, and
 * adding a new callback does not break existing listeners.
 */
public class NornevikListener {

    /**
     * controllerCommandCompleted callback
     * 
     * @param moreCommandsToRun
     */
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }

    /**
     * newFileInfoCallback
     * 
     * @param newFile
     */
    public void newFileInfoCallback(FileInfo newFile) {
    }

    /**
     * load files callback
     * 
     * @param result
     * @param userSpaceInfo
     * @param progress
     */
    public void loadFileListCallback(MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {
    }

    /**
     * searchFile callback
     * 
     * @param result
     * @param searchFile
     * @param progress
     */
    public void searchNetworkCallback(MessagingException result, SearchFile searchFile, int progress) {
    }

    /**
     * login Call Back
     * 
     * @param result
     * @param progress
     */
    public void loginCallback(MessagingException result, int progress) {

    }

    /**
     * register Call Back
     * 
     * @param result
     * @param progress
     */
    public void registerCallback(MessagingException result, int progress) {
    }

    /**
     * logout Call back
     * 
     * @param result
     * @param progress
     */
    public void logoutCallback(MessagingException result, int progress) {

    }

    /**
     * account Information Callback
     * 
     * @param result
     * @param progress
     */
    public void accountInfoCallback(MessagingException result, int progress) {
    }

    /**
     * auth code Callback
     * 
     * @param result
     * @param authCode
     * @param progress
     */
    public void authCodeCallback(MessagingException result, String authCode, int progress) {
    }

    /**
     * load file thumbnail call back
     * 
     * @param result
     * @param file
     * @param type
     * @param progress
     */
    public void loadThumbnailCallBack(MessagingException result, File file, int type, int progress) {
    }

    /**
     * rename File CallBack
     * 
     * @param result
     * @param progress
     */
    public void renameFileCallBack(MessagingException result, int progress) {

    }

    /**
     * delete File CallBack
     * 
     * @param result
     * @param progress
     */
    public void deleteFileCallBack(MessagingException result, int progress) {

    }

    /**
     * move File CallBack
     * 
     * @param result
     * @param progress
     */
    public void moveFileCallBack(MessagingException result, int progress) {

    }

    /**
     * copy File CallBack
     * 
     * @param result
     * @param progress
     */
    public void copyFileCallBack(MessagingException result, int progress) {
    }

    /**
     * make Dir CallBack
     * 
     * @param result
     * @param progress
     */
    public void makeDirCallBack(MessagingException result, int progress) {

    }
}
