/*
 * Base for requests tied to an activity: it shows an indeterminate progress dialog, validates
 * input before queueing, and moves its callbacks onto the activity's UI thread through the
 * activity's handler. commit() fills an error list via validateParameters and queues the request
 * only when that list is empty. run() posts onPreExecute and the dialog to the UI, then does the
 * background work on the current thread; results reach onFinish and ApiExceptions reach the
 * activity's processException, with the dialog hidden along the way. The showProgress flag gates
 * every dialog operation.
 */
package ru.ixrerel.controller.requests.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.ErrorReporter;

public abstract class ForegroundRequest<TResult> extends Request<TResult>
{
    private BaseActivity activity;
    /**
     * Set to null when dismiss fails, after which hideProgress does nothing.
     */
    private ProgressDialog progressDialog;
    private boolean showProgress;

    public ForegroundRequest(BaseActivity activity)
    {
        this(activity, true);
    }
    
    public ForegroundRequest(BaseActivity activity, boolean showProgress)
    {
        super(activity.getApp());

        this.activity = activity;
        this.showProgress = showProgress;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.sending_data));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Returning true consumes every key, including Back, so the user cannot close the dialog
        // while the request runs.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return true;
            }
        });
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

    /**
     * Hook for a message shown to the user; the default null leaves the wording to the activity's
     * processException.
     */
    protected String onException(ApiException e)
    {
        return null;
    }

    /**
     * Runs on the thread that called commit(), with each message on its own line.
     */
    protected void onInvalidParameters(List<String> errors)
    {
        hideProgress();
        ErrorReporter.showError(getActivity(), CollectionUtils.join("\n", errors));
    }

    protected abstract void onFinish(TResult result);

    public BaseActivity getActivity()
    {
        return activity;
    }

    @Override
    protected void onPostExecute(final TResult result)
    {
        postToUi(new Runnable()
        {
            public void run()
            {
                hideProgress();
                onFinish(result);
            }
        }); 
    }

    protected void onPreExecute()
    {

    }

    protected void validateParameters(List<String> errors)
    {

    }

    private void addError(int fieldNameResId, List<String> errors)
    {
        errors.add(getApp().getString(R.string.error_not_filled, getApp().getString(fieldNameResId)));
    }
    
    protected void checkFilled(String value, int fieldNameResId, List<String> errors)
    {
        if (TextUtils.isEmpty(value))
            addError(fieldNameResId, errors);
    }

    protected void checkFilled(long value, int fieldNameResId, List<String> errors)
    {
        // Zero and negative values count as not filled, so both 0 and -1 add the error.
        if (value <= 0)
            addError(fieldNameResId, errors);
    }

    protected void checkFilledWithCustomMessage(String value, int errorMessageResId, List<String> errors)
    {
        if (TextUtils.isEmpty(value))
            errors.add(getApp().getString(errorMessageResId));
    }
    
    protected void setProgressTitle(final String progressTitle)
    {
        postToUi(new Runnable()
        {
            public void run()
            {
                // Checked when the runnable runs, not when it is posted, so a flag changed in
                // between still applies.
                if (canProcessProgress())
                    progressDialog.setMessage(progressTitle);
            }
        }); 
    }

    private boolean canProcessProgress()
    {
        // False once the activity is finishing, which keeps the dialog from being shown or touched
        // on a window that is going away.
        return showProgress && !getActivity().isFinishing();
    }

    protected void setProgressTitle(final int progressTitleResId)
    {
        postToUi(new Runnable()
        {
            public void run()
            {
                if (canProcessProgress())
                    progressDialog.setMessage(getApp().getString(progressTitleResId));
            }
        });
    }

    protected void hideProgress()
    {
        if (canProcessProgress() && progressDialog != null && progressDialog.isShowing())
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception ex)
            {
                // ошибка при закрытии - окно, скорее всего, уже закрыто,
                // поэтому сбрасываем ссылку на диалог, чтобы больше не падать
                progressDialog = null;
            }
        }
    }

    public void run()
    {
        postToUi(new Runnable()
        {
            public void run()
            {
                ForegroundRequest.this.onPreExecute();

                // Posted, so onPreExecute and the dialog may appear after doInBackground has
                // already started on this thread; titles set inside onPreExecute are posted again
                // and land after the show.
                if (canProcessProgress())
                    progressDialog.show();
            }
        });

        super.run();
    }

    protected void postToUi(Runnable runnable)
    {
        activity.getHandler().post(runnable);
    }

    @Override
    protected void handleException(final ApiException e)
    {
        postToUi(new Runnable()
        {
            public void run()
            {
                final String userFriendlyMessage = onException(e);
                getActivity().processException(e, userFriendlyMessage);
                hideProgress();
            }
        });
    }

    @Override
    public void commit()
    {
        final List<String> errorMessages = new ArrayList<String>();

        validateParameters(errorMessages);

        if (errorMessages.size() == 0)
            super.commit();
        else
            onInvalidParameters(errorMessages);
    }
}
