package com.nornevik.wp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.wp.DownloadListener;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.UploadListener;
import com.nornevik.wp.service.NornevikService;

/**
 * Reacts to a fixed set of broadcast actions by attaching or detaching the upload and download
 * listeners on their task singletons, or by starting NornevikService.
 */
public class NornevikReceiver extends BroadcastReceiver
{
    private static final String TAG = "NornevikReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs at most once; the loop only exists so that a null intent or a null action can leave
        // through break. Unknown actions fall through and do nothing.
        while (intent != null)
        {
            String sAction = intent.getAction();
            if(sAction == null)
            {
                break;
            }
            Log.info(TAG, "action=" + sAction);
            if(sAction.equals("com.nornevik.broadcast.uploadtask"))
            {
                // The matching "un" actions below remove the same singleton listener, so the add
                // and remove calls should stay paired.
                UploadTask.getInstance().addListener(UploadListener.getInstance());
            }
            else if(sAction.equals("com.nornevik.broadcast.downloadtask"))
            {
                DownloadTask.getInstance().addListener(DownloadListener.getInstance());
            }
            else if(sAction.equals("com.nornevik.broadcast.unuploadtask"))
            {
                UploadTask.getInstance().removeListener(UploadListener.getInstance());
            }
            else if(sAction.equals("com.nornevik.broadcast.undownloadtask"))
            {
                DownloadTask.getInstance().removeListener(DownloadListener.getInstance());
            }
            else if(sAction.equals("com.nornevik.broadcast.startkanboxcontroller"))
            {                
                // Starts the service from the application context kept by the Nornevik singleton,
                // not from the receiver's context.
                Nornevik.getInstance().getApplicationContext().startService(
                        new Intent(Nornevik.getInstance().getApplicationContext(), NornevikService.class));
            }
            break;
        }
    }
}
