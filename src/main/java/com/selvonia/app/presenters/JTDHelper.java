/*
 * Runs device queries for a JTDView off the main thread. Each public get method creates a new
 * AsyncTask and submits it to Presenter.LIMITED_TASK_EXECUTOR, so several queries can run at once
 * and their replies may come back in any order. A task's doInBackground makes one blocking
 * ApiHelper call. Its onPostExecute runs on the main thread and passes the raw String reply,
 * unparsed, to one JTDView callback. Apart from the shared executor, the only state is the view
 * reference given to the constructor.
 */
package com.selvonia.app.presenters;

import android.os.AsyncTask;

import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.viewinterface.JTDView;

public class JTDHelper extends Presenter{
    /**
     * Receives the replies of all the tasks below; only the constructor assigns it, and each
     * task's onPostExecute reads it.
     */
    private JTDView jtdView;

    public JTDHelper(JTDView jtdView) {
        this.jtdView = jtdView;
    }

    /**
     * A new task is made per call because an AsyncTask instance can be executed only once; the
     * empty array means the task takes no parameters.
     */
    public void getVersion(){
        new VersionTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, new String[0]);
    }
    public void getClinet(String operation,String ip){
        // The argument order must match ClinetTask, which reads params[0] as the operation and
        // params[1] as the ip.
        new ClinetTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, operation,ip);
    }
    /**
     * Sends the workmodecmd request, and its reply is reported through onJihuoView.
     */
    public void getJihuo(){
        new JihuoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, new String[0]);
    }
    public void getSDCard(){
        new SDCardTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, new String[0]);
    }
    public void getZhuangtai(){
        new ZhuangtiaTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, new String[0]);
    }
    public void getMoshi(){
        new MoshiTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, new String[0]);
    }
    public void getPaizhao(){
        new PaizhaoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, new String[0]);
    }



    @Override
    public void onDestory() {

    }
    /**
     * A non-static inner class, so it reads jtdView from the enclosing helper and keeps that
     * helper reachable until the task finishes.
     */
    class VersionTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().d_version();
        }
        @Override
        protected void onPostExecute(String result) {
            // jtdView is set only in the constructor. The null check lets a presenter built with a
            // null view drop replies instead of throwing.
            if (jtdView != null) {
                jtdView.onVersionView(result);
            }
        }
    }
    /**
     * Its reply is delivered through onVersionView, the callback VersionTask also uses.
     */
    class ClinetTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().client(params[0],params[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (jtdView != null) {
                jtdView.onVersionView(result);
            }
        }
    }
    class JihuoTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().workmodecmd();
        }
        @Override
        protected void onPostExecute(String result) {
            if (jtdView != null) {
                jtdView.onJihuoView(result);
            }
        }
    }

    class SDCardTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getsdstatus();
        }
        @Override
        protected void onPostExecute(String result) {
            if (jtdView != null) {
                jtdView.onSDCardView(result);
            }
        }
    }
    /**
     * The getworkstate reply, including null, is passed unchanged to onZhuangtaiView.
     */
    class ZhuangtiaTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getworkstate();
        }
        @Override
        protected void onPostExecute(String result) {
            if (jtdView != null) {
                jtdView.onZhuangtaiView(result);
            }
        }
    }
    class MoshiTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getworkmode();
        }
        @Override
        protected void onPostExecute(String result) {
            if (jtdView != null) {
                jtdView.onMoshiView(result);
            }
        }
    }
    class PaizhaoTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getpaizhao();
        }
        @Override
        protected void onPostExecute(String result) {
            if (jtdView != null) {
                jtdView.onPiazhaoView(result);
            }
        }
    }
}
