/*
 * Runs login-related network calls off the main thread and returns their raw String replies to a
 * LoginView. Each public method starts a new AsyncTask on Presenter.LIMITED_TASK_EXECUTOR, whose
 * doInBackground makes one ApiHelper call with the method's arguments. onPostExecute then passes
 * the reply on the main thread to the matching view callback when a view is set.
 */
package com.selvonia.app.presenters;

import android.os.AsyncTask;

import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.viewinterface.LoginView;

public class LoginHelper extends Presenter{
    private LoginView loginView;

    public LoginHelper(LoginView loginView) {
        this.loginView = loginView;
    }

    /**
     * The username is the only parameter: it becomes params[0] of SendCodeTask, which passes it to
     * sendcode.
     */
    public void getSend(String username){
        new SendCodeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, username);
    }

    public void LoginCode(String mobile,String code,String force){
        // mobile, code and force become params[0], params[1] and params[2] of LoginCodeTask, in
        // that order.
        new LoginCodeTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, mobile, code,force);
    }
    public void getIsVIP(String username){
        new IsVIPTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR, username);
    }
    @Override
    public void onDestory() {

    }
    class SendCodeTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().sendcode(params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (loginView != null) {
                loginView.onSendView(result);
            }
        }
    }
    class LoginCodeTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().login(params[0],params[1],params[2]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (loginView != null) {
                loginView.onLoginView(result);
            }
        }
    }
    /**
     * Calls checkvip and reports to onIsVIPView. The pool runs calls in parallel, so replies from
     * calls made close together can arrive in either order.
     */
    class IsVIPTask  extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().checkvip(params[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            if (loginView != null) {
                loginView.onIsVIPView(result);
            }
        }
    }
}
