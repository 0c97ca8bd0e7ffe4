/*
 * AsyncTask base that records itself in the user tracker's list of running tasks while it runs.
 * onPreExecute adds this task to the list reached through the application's DocumentSyncManager,
 * and onPostExecute or onCancelled removes it again; AsyncTask calls one of these two after
 * doInBackground, not both, so each run adds once and removes once. Every step of the lookup is
 * null-checked, so a missing context, application, tracker or list silently skips the bookkeeping.
 * doInBackground does nothing and returns null, so subclasses supply the work.
 */
package com.alsavio.LB_Objects;

import android.content.Context;
import android.os.AsyncTask;

import app.belvenor.DocumentSyncManager;

import java.util.ArrayList;

public class ContextTask extends AsyncTask<Object, Object, Object> {

        /**
         * Used only to reach the application; a null context turns off the tracking entirely.
         */
        private Context context;

        public ContextTask(Context context) {
            this.context = context;
        }

        public final Context getContext() {
            return context;
        }

        @Override
        protected Object doInBackground(Object... params) {
                return null;
        }

        /**
         * Cancellation path: without this removal a cancelled task would stay in the tracker's
         * list.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (context != null) {
                LBApplication application = LBApplication.Companion.getApplication(context);
                if (application != null) {
                    DocumentSyncManager userTracker = application.getUserTracker();
                    if (userTracker != null) {
                        ArrayList<AsyncTask<?, ?, ?>> asyncTasks = userTracker.getAsyncTasks();
                        if (asyncTasks != null) {
                            asyncTasks.remove(this);
                        }
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
             if (context != null) {
                LBApplication application = LBApplication.Companion.getApplication(context);
                if (application != null) {
                    DocumentSyncManager userTracker = application.getUserTracker();
                    if (userTracker != null) {
                        ArrayList<AsyncTask<?, ?, ?>> asyncTasks = userTracker.getAsyncTasks();
                        if (asyncTasks != null) {
                            asyncTasks.remove(this);
                        }
                    }
                }
            }


        }

          /**
           * Runs on the main thread before doInBackground, so the task is listed before any
           * background work starts.
           */
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              if (context != null) {
                  LBApplication application = LBApplication.Companion.getApplication(context);
                  if (application != null) {
                      DocumentSyncManager userTracker = application.getUserTracker();
                      if (userTracker != null) {
                          ArrayList<AsyncTask<?, ?, ?>> asyncTasks = userTracker.getAsyncTasks();
                          if (asyncTasks != null) {
                              asyncTasks.add(this);
                          }
                      }
                  }
              }
           }
 }
