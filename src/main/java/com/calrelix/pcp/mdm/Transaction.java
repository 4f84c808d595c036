/*
 * Keeps one static queue of pending network transactions for NetworkThread to work through.
 * Callers build a TransInfo for login, logout or a push-server lookup and pass it to
 * enqueueTransInfo. That method ignores an entry whose key index is already queued, starts the
 * network thread when the queue is empty and the thread is not running, then adds the entry and
 * wakes waiters on the queue. Inside this class the queue object is the lock for every access.
 */
package com.calrelix.pcp.mdm;

import android.os.Handler;

import com.calrelix.pcp.parent.Configuration;

import java.util.LinkedList;
import java.util.Queue;

public class Transaction {
    public static Queue<TransInfo> mTransQueue = new LinkedList<>();

    public static void clearTransQueue() {
        synchronized (mTransQueue) {
            mTransQueue.clear();
        }
    }

    public static void enqueueTransInfo(TransInfo trans) {
        if (trans == null) {
            return;
        }

        synchronized (mTransQueue) {
            // Labelled block, so a duplicate found in the loop skips both the thread start and the
            // offer with a single break.
            updateTrans:
            {
                for (TransInfo qTrans : mTransQueue) {
                    if (trans.getKeyIndex() == qTrans.getKeyIndex()) {
                        // index equals, consider the same TransInfo and wont add
                        // into queue
                        break updateTrans;
                    }
                }

                // start network thread
                if (mTransQueue.size() == 0
                        && !NetworkThread.getThreadInstance().isRunning()) {
                    // Reached only when the queue is empty and the thread is not running, so start
                    // is not called again while work is pending.
                    NetworkThread.getThreadInstance().start();
                }
                // add to queue
                mTransQueue.offer(trans);
                // Wakes any thread waiting on the queue's monitor so it can take the new entry.
                mTransQueue.notifyAll();
            }
        }
    }

    public static void login(String uuid, String account, String model,
                             String appVerName, String brand) {
        TransInfo loginTrans = new LoginTransInfo(null, uuid, account,
                model, appVerName, brand);
        enqueueTransInfo(loginTrans);
    }

    public static void logout(String uuid, String account) {
        TransInfo logoutTrans = new LogoutTransInfo(null, uuid, account);
        enqueueTransInfo(logoutTrans);
    }

    public static void requestPushServerUrl(Handler handler) {
        // Unlike login and logout, this passes the caller's handler along with the assign-server
        // URL from Configuration.
        GetPushServerInfo assignPushServerTrans = new GetPushServerInfo(
                handler, Configuration.ASSIGN_PUSH_SERVER_URL);
        enqueueTransInfo(assignPushServerTrans);
    }

}
