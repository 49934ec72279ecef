/*
 * Runs account calls off the main thread for a MyView: user info, logout, login-state check and
 * profile update. Each public method starts a new AsyncTask on Presenter.LIMITED_TASK_EXECUTOR.
 * Its doInBackground makes one blocking ApiHelper call with the method's arguments in order, and
 * onPostExecute hands the raw String reply to the matching MyView callback on the main thread,
 * skipping it when no view is set.
 */
package com.selvonia.app.presenters;

import android.os.AsyncTask;

import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.viewinterface.MyView;

public class MyHelper extends Presenter{
    /**
     * Only the constructor sets this, and the tasks read it on the main thread.
     */
    private MyView myView;

    public MyHelper(MyView myView) {
        this.myView = myView;
    }

    public void getUserinfo(String uid){
        new UserinfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, uid);
    }
    /**
     * 退出登录
     * */
    public void Logout(String mobile,String token){
        // mobile goes first and token second, matching tologout(params[0], params[1]).
        new LogoutTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, mobile,token);
    }
    /**
     * 登录状态检查
     * */
    public void isLogin(String token){
        // The token alone becomes params[0], and the reply goes to onIsLoginView.
        new isLoginTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, token);
    }
  /**
     * 信息更新
     * */
    public void setInfo(String headImg,String nickName,String sex,String city,String birthday,
                        String userId,String phone){
        // The seven values are passed in this fixed order, and setInfoTask forwards params[0]
        // through params[6] to updateuserinfo by position only. Reordering either side therefore
        // swaps fields: swapping sex and city here would send the city value as sex.
        new setInfoTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, headImg,nickName,sex,city,birthday,
                userId,phone);
    }

    @Override
    public void onDestory() {

    }
    class UserinfoTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().etcuser(params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (myView != null) {
                myView.onUserinfoView(result);
            }
        }
    }
    class LogoutTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().tologout(params[0],params[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (myView != null) {
                myView.onLogoutView(result);
            }
        }
    }
    class isLoginTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().checkloginstate(params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (myView != null) {
                myView.onIsLoginView(result);
            }
        }
    }
    class setInfoTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().updateuserinfo(params[0],params[1],params[2],params[3],params[4],params[5],params[6]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (myView != null) {
                myView.onSetinfoView(result);
            }
        }
    }
}
