/*
 * Runs one background worker that takes queued TransInfo requests one at a time from
 * Transaction.mTransQueue, sends them over HTTP and hands each outcome back to the TransInfo. The
 * worker waits on the queue's monitor while the queue is empty, so whatever adds work must notify
 * that monitor. For each request it first applies the cache rule, then dispatches on mHttpMethod
 * to GET, POST or DELETE. Transport exceptions become TransHelper codes through reportResult, and
 * a returned Response goes to handleResponse. quit only clears mKeepRunning, so the loop ends
 * after the current request or at the next wake-up.
 */
package com.calrelix.pcp.mdm;

import com.calrelix.pcp.http.GetRequest;
import com.calrelix.pcp.http.HttpAuthException;
import com.calrelix.pcp.http.HttpClient;
import com.calrelix.pcp.http.HttpException;
import com.calrelix.pcp.http.PostRequest;
import com.calrelix.pcp.http.Response;
import com.calrelix.pcp.parent.Configuration;
import com.calrelix.pcp.parent.Util;

import java.net.SocketTimeoutException;

public class NetworkThread extends Thread {

    private static final String LOGTAG = "NetworkThread";

    /**
     * Set true by start and false by quit; run checks it before each request and after each
     * wake-up.
     */
    boolean mKeepRunning;
    /**
     * Created on the first call to getThreadInstance and returned on every later call. A Java
     * thread can be started only once, so this instance cannot run again after it finishes.
     */
    private static NetworkThread mThreadInstance = null;
    /**
     * The request now being handled, readable from other threads through getCurrentTransInfo. It
     * is reset to null at the top of each loop and after each request that was sent.
     */
    private TransInfo mCurrentTransInfo;

    public TransInfo getCurrentTransInfo() {
        return mCurrentTransInfo;
    }

    public static NetworkThread getThreadInstance() {
        if (mThreadInstance == null) {
            mThreadInstance = new NetworkThread();
        }
        return mThreadInstance;
    }

    @Override
    public synchronized void start() {
        // The flag must be true before the thread body starts, or run would exit at once.
        mKeepRunning = true;
        super.start();
    }

    /**
     * quit does not notify the queue, so a waiting worker sees the cleared flag only after the
     * next notify on Transaction.mTransQueue. It then returns without taking any work.
     */
    public synchronized void quit() {
        mKeepRunning = false;
    }

    public synchronized boolean isRunning() {
        Util.log(LOGTAG, "----isRunning-----" + mKeepRunning);
        return mKeepRunning;
    }

    @Override
    public void run() {
        Util.log(LOGTAG, "----net work thread begin-----" + getId());
        while (mKeepRunning) {
            // Holding the queue monitor across the emptiness check and the poll keeps the item
            // from being taken by anything else between the two.
            synchronized (Transaction.mTransQueue) {
                mCurrentTransInfo = null;
                // A loop rather than an if re-checks the queue after spurious wake-ups, or after a
                // notify that brought no work.
                while (Transaction.mTransQueue.isEmpty()) {
                    try {
                        Util.log(LOGTAG, "queue is empty, thread wait...");
                        Transaction.mTransQueue.wait();
                        if (isRunning()) {
                            Util.log(LOGTAG, "thread wakeup");
                        } else {
                            Util.log(LOGTAG, "----net work thread exit!!!----");
                            return;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the worker goes back to waiting if the
                        // queue is still empty.
                        e.printStackTrace();
                    }
                }
                mCurrentTransInfo = Transaction.mTransQueue.poll();
            }

            // deal with cache
            if (mCurrentTransInfo.isRefresh()) {
                mCurrentTransInfo.clearCache();
            } else {
                if (mCurrentTransInfo.hasCacheData()) {
                    ResultObj obj = new ResultObj(TransHelper.RESULT_DONE, null);
                    mCurrentTransInfo.reportResult(obj);
                    continue;
                }
            }

            // In each branch, any exception reports one error result and breaks out of the switch,
            // so handleResponse runs only after a send that returned.
            switch (mCurrentTransInfo.mHttpMethod) {
                case 5: // DELETE
                    Response respDelete = null;
                    try {
                        PostRequest r = mCurrentTransInfo.genPostRequest();
                        respDelete = sendHttpDelete(r);
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_NET_TIMEOUT, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (HttpAuthException authException) {
                        authException.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_AUTH_FAILED, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (HttpException e) {
                        e.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_NET_DOWN, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (Exception e) {//unknown exception
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_UNKNOWN, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    }
                    mCurrentTransInfo.handleResponse(respDelete);
                    break;
                case 1: // POST
                    Response respPost = null;
                    try {
                        PostRequest r = mCurrentTransInfo.genPostRequest();
                        respPost = sendHttpPost(r);
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_NET_TIMEOUT, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (HttpAuthException authException) {
                        authException.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_AUTH_FAILED, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (HttpException e) {
                        e.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_NET_DOWN, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (Exception e) {//unknown exception
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_UNKNOWN, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    }
                    mCurrentTransInfo.handleResponse(respPost);
                    break;
                case 0: // GET
                    Response respGet = null;
                    try {
                        // GET is the only branch that builds its request with genGetRequest; POST
                        // and DELETE both use genPostRequest.
                        GetRequest r = mCurrentTransInfo.genGetRequest();
                        respGet = sendHttpGet(r);
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_NET_TIMEOUT, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (HttpAuthException authException) {
                        authException.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_AUTH_FAILED, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (HttpException e) {
                        e.printStackTrace();
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_NET_DOWN, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    } catch (Exception e) {//unknown exception
                        ResultObj obj = new ResultObj(TransHelper.RESULT_ERR_UNKNOWN, null);
                        mCurrentTransInfo.reportResult(obj);
                        break;
                    }
                    mCurrentTransInfo.handleResponse(respGet);
                    break;
                default:
                    // Any other method code throws out of run, which ends the worker thread while
                    // requests may still be queued.
                    throw new IllegalArgumentException();
            }

            mCurrentTransInfo = null;
        }

        // Reached when quit cleared the flag while a request was in progress; the exit from the
        // wait path returns earlier with its own log line.
        Util.log(LOGTAG, "----net work thread exit!!!----");
    }

    /**
     * Each send builds a fresh HttpClient, copies any headers from the request and sets the token
     * read from Configuration at send time, so a changed token applies from the next request.
     */
    private Response sendHttpPost(final PostRequest post)
            throws SocketTimeoutException, HttpException {
        Util.log(LOGTAG, "sendHttpPost:" + post.toString());
        HttpClient http = new HttpClient();
        if (post.mHeaders != null) {
            http.setHeaders(post.mHeaders);
        }
        http.setToken(Configuration.getMdmToken());
        return http.post(post.getRequestUrl(), post.mParams);
    }

    private Response sendHttpGet(final GetRequest get)
            throws SocketTimeoutException, HttpException {
        Util.log(LOGTAG, "sendHttpGet: " + get.getRequestUrl());
        HttpClient http = new HttpClient();
        if (get.mHeaders != null) {
            http.setHeaders(get.mHeaders);
        }
        http.setToken(Configuration.getMdmToken());
        return http.get(get.getRequestUrl());
    }

    /**
     * Works like sendHttpPost but calls delete, passing the request parameters along with the URL.
     */
    private Response sendHttpDelete(final PostRequest post)
            throws SocketTimeoutException, HttpException {
        Util.log(LOGTAG, "sendHttpDelete: " + post.getRequestUrl());
        HttpClient http = new HttpClient();
        if (post.mHeaders != null) {
            http.setHeaders(post.mHeaders);
        }
        http.setToken(Configuration.getMdmToken());
        return http.delete(post.getRequestUrl(), post.mParams);
    }
}
